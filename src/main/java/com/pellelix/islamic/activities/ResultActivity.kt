/*
 * Shows search results for meaning or reason lookups in one of four modes taken from the "type"
 * intent extra. Ayah modes search text typed into the field, and sura modes search a sura number
 * given by the intent or picked in a list dialog. onCreate binds the views, then initViews sets up
 * state and may start the first sura query through addItem, then handelListener wires the input.
 * getData sends each query through TextsController or ItemController, and the results come back
 * through the FetchDataListener and FetchItemListener callbacks, which fill AyahResultAdapter.
 * Meaning results are paged: each completed page requests the next until currentPage reaches the
 * reported page count.
 */
package com.pellelix.islamic.activities

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.R
import com.pellelix.islamic.adapters.AyahResultAdapter
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.controller.FetchDataListener
import com.pellelix.islamic.controller.FetchItemListener
import com.pellelix.islamic.controller.ItemController
import com.pellelix.islamic.controller.TextsController
import com.pellelix.islamic.helpers.UpDownAnimation
import com.pellelix.islamic.models.Tafser
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

import retrofit2.Call

class ResultActivity : BaseActivity(), FetchDataListener<Tafser>, FetchItemListener {
    private var bottomMenuLayout: LinearLayout? = null
    private var fontLayout: LinearLayout? = null
    private var fontIV: ImageView? = null
    private var increaseFontIV: ImageView? = null
    private var decreaseFontIV: ImageView? = null
    private var shareIV: ImageView? = null
    private var closeImg: ImageView? = null
    private var headerTV: TextView? = null

    private var noResultLayout: LinearLayout? = null
    private var noResultIV: ImageView? = null
    private var searchCountLayout: LinearLayout? = null
    private var searchContentLayout: LinearLayout? = null
    private var contentLayout: LinearLayout? = null

    private var searchET: EditText? = null
    private var progress: ProgressBar? = null
    private var cleatTVIcon: ImageView? = null

    /**
     * Result lists keyed by item key; addList replaces the entry for a key with a fresh empty list
     * each time that key is added.
     */
    private var dataList:HashMap<String,ArrayList<Tafser>>? =null
    /**
     * Keys in the order they were added; addList appends to its end and removes from its end, and
     * puts one counter in mCurrentPage and one in mTotalPage at the same index.
     */
    private var key:ArrayList<String>? =null
    /**
     * Paging state of the query now running: currentPage is sent as the page number for meaning
     * searches, and totalPage holds the last non-zero page count from onFetchDataComplete.
     */
    private var currentPage: Int = 0
    private var totalPage: Int = 0
    private var mCurrentPage: ArrayList<Int>? = null
    private var mTotalPage: ArrayList<Int>? = null

    /**
     * The latest request; it is cancelled before a new search starts and again in onDestroy.
     */
    private var call:Call<JsonElement>? = null

    private var isFontOpen: Boolean = false

    private var resultRV: RecyclerView? = null
    private var ayahResultAdapter: AyahResultAdapter? = null
    private var type:String? = null
    private var layoutManager: LinearLayoutManager? = null

    private var ctx:BaseActivity? = null
    private var textsController: TextsController<Tafser>? = null
    private var itemController: ItemController? = null

    /**
     * The last query sent by getData, kept so onFetchDataComplete can ask for the next page with
     * the same text and sura.
     */
    var current_sura: Int? = 0
    var current_text: String? = null

    private var upDownAnimation:UpDownAnimation? = null
    /**
     * Order matters: the controllers must exist before initViews, because its sura branches call
     * addItem and so getData, and bindViews must run before initViews, which dereferences the
     * views with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_search)
        ctx = this
        type = intent.getStringExtra("type")

        current_activity = TAG_RESULTS_ACT
        language = "ar"

        textsController = TextsController(this)
        itemController = ItemController(this)

        bindViews()
        initViews()
        handelListener()
    }

    override fun handelListener() {
        // isFontOpen decides which way the font panel moves, so it must change only in openFont
        // and closeFont.
        fontIV!!.setOnClickListener {
            if (!isFontOpen) {
                openFont()
            } else {
                closeFont()
            }
        }

        closeImg?.setOnClickListener {
            onBackPressed()
        }
        // Only the ayah modes get a typed search, a clear icon and a text watcher.
        if(type == "meaning_textayah" ||type == "reason_textayah"){
            searchET?.setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
                override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {

                    // Trimming characters up to ' ' drops spaces and control characters at both
                    // ends.
                    val text: String = textView.text.toString().trim { it <= ' ' }

                // Only the search key starts a query. Empty text sends nothing, but the keyboard
                // is still hidden, and returning false lets the editor do its default handling
                // too.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(text)) {
                        call?.cancel()
                        // Paging is reset so the first request asks for page 0, and a new adapter
                        // with an empty list clears the old results before the reply arrives.
                        currentPage =0
                        totalPage =0

                        mCurrentPage?.add(1)
                        mTotalPage?.add(0)

                        ayahResultAdapter = AyahResultAdapter(text,ctx, type, ArrayList<Tafser>())
                        resultRV?.layoutManager = layoutManager
                        resultRV?.adapter = ayahResultAdapter
                        call?.cancel()

                        getData(text,0)
                    }


                    Tools.hideKeyBoard(ctx!!)
               }
                    return false
                }
            })

            searchET?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

                }

                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

                    // The clear icon is shown only while the field holds text.
                    if (!TextUtils.isEmpty(charSequence.toString())) {

                        cleatTVIcon!!.visibility = View.VISIBLE

                    } else {


                        cleatTVIcon!!.visibility = View.GONE


                    }

                }

                override fun afterTextChanged(editable: Editable) {



                }
            })

            // Clearing empties the field, then gives it focus and forces the keyboard open so the
            // user can type at once.
            cleatTVIcon?.setOnClickListener {

                searchET?.setText("")
                searchET?.requestFocus()
                showKeyboard()
            }
        }

        // In sura modes, tapping the field opens the sura list dialog for the current type instead
        // of starting a search.
        if(type == "meaning_textsura" ||type == "reason_textsura"){

            searchET?.setOnClickListener{

                ctx!!.showQuranListDialog(type)
            }
        }

    }

    fun showKeyboard() {
        // SHOW_FORCED keeps the keyboard up even though the field's focus came from code and not
        // from a touch.
        val keyboard = ctx!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

    }
    /**
     * Slides the font panel down and makes its buttons unclickable, so hidden buttons take no
     * taps. upDownAnimation is null until the end of initViews, so before then the slide is
     * skipped.
     */
    private fun closeFont() {
        isFontOpen = false
            upDownAnimation?.bottomSlideDown(fontLayout)
        increaseFontIV?.isClickable = false

        decreaseFontIV?.isClickable = false
    }

    /**
     * Mirror of closeFont: slides the panel up and makes the size buttons clickable again.
     */
    private fun openFont() {

        isFontOpen = true

        upDownAnimation?.bottomSlideUp(fontLayout!!)
        increaseFontIV?.isClickable = true

        decreaseFontIV?.isClickable = true
    }

    private fun initViews() {

        // These collections must exist before the sura branches below call addItem, which reaches
        // addList and reads them with !!.
        mCurrentPage= ArrayList<Int>();
        mTotalPage= ArrayList<Int>()
        dataList = HashMap<String,ArrayList<Tafser>>();
        key= ArrayList<String>()


        // One layout manager is made here and reused by every new adapter set on resultRV.
        layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)


        val options = RequestOptions()
        options.centerInside()


        Glide.with(ctx!!)
                .load(R.drawable.ic_font_size)
                .apply(options)
                .into(fontIV!!)

        Glide.with(ctx!!)
                .load(R.drawable.moushaf_sub_menu_share)
                .apply(options)
                .into(shareIV!!)
        Glide.with(ctx!!)
                .load(R.drawable.moushaf_back_icon)
                .apply(options)
                .into(closeImg!!)



        // Reason modes show one empty-result picture and meaning modes another.
        if(type!!.contains("reason_text")){
            Glide.with(ctx!!)
                    .load(R.drawable.ic_no_result)
                    .apply(options)
                    .into(noResultIV!!)
        }else{

            Glide.with(ctx!!)
                    .load(R.drawable.ic_meaning)
                    .apply(options)
                    .into(noResultIV!!)
        }

        // Both ayah modes keep the keyboard visible, since their only input is typing.
        if(type!!.contains("ayah")){
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
        }

        progress!!.visibility = View.GONE

        if(type == "reason_textayah"){
            headerTV!!.text =StringUtils.getString(this,"reasons")+
                " - "+ StringUtils.getString(this,"ayah_search")
            cleatTVIcon?.setImageDrawable(resources.getDrawable(R.drawable.cancel_red))

        }else if(type == "reason_textsura"){

            val bundle = intent.extras

            headerTV?.text =StringUtils.getString(this,"reasons")+
                " - "+ StringUtils.getString(this,"sura_search")


            // The sura number from the extras becomes the key. For example sura 2 becomes key "2",
            // the field shows surasAr[1], and the first query starts at once.
            addItem(""+bundle?.getInt("sura"),true)

        }else if(type == "meaning_textayah"){

            headerTV?.text =StringUtils.getString(this,"meaning")+
                " - "+ StringUtils.getString(this,"ayah_search")
            cleatTVIcon!!.setImageDrawable(resources.getDrawable(R.drawable.cancel_red))

        }else if(type == "meaning_textsura"){

            val bundle = intent.extras

            headerTV?.text =StringUtils.getString(this,"meaning")+
                " - "+ StringUtils.getString(this,"sura_search")

            addItem(""+bundle?.getInt("sura"),true)
        }

        // This runs after the branches, so the clear icon starts hidden in every mode. The
        // progress bar may already be visible if addItem started a query.
        searchCountLayout?.visibility = View.GONE
        searchContentLayout?.visibility = View.VISIBLE
        bottomMenuLayout?.visibility = View.GONE
        cleatTVIcon?.visibility = View.GONE


        // Created last, so openFont and closeFont skip the slide before this point.
        upDownAnimation =UpDownAnimation()
    }


    /**
     * With add true, starts a new entry for key s: it drops any old list for s, appends page
     * counters 1 and 0 and the key, and stores an empty list. With add false, it removes the last
     * entry from the three lists and from dataList. In both cases it sets a new adapter over
     * dataList's list for s.
     */
    private fun addList(s: String, add: Boolean) {

        if(add) {

            Log.d("text4545", "addList")

            if(dataList!!.get(s)!=null) {
                dataList?.remove(s)
            }

            mCurrentPage?.add(1)
            mTotalPage?.add(0)
            key?.add(s)

            dataList!!.put(s, ArrayList<Tafser>())

        }else{
            // The newest entry is at the end, since the add path appends.
            val loc= key!!.size-1

            mCurrentPage?.removeAt(loc)
            mTotalPage?.removeAt(loc)
            val removed = key?.removeAt(loc)

            dataList?.remove(removed)
        }

        ayahResultAdapter = AyahResultAdapter(s,ctx, type, dataList!!.get(s))
        resultRV?.layoutManager = layoutManager
        resultRV?.adapter = ayahResultAdapter

    }

     /**
      * Shows the key in the search field, records it through addList, then starts fetching its
      * first page.
      */
     fun addItem(itemKey: String, add:Boolean) {

         if(type == "meaning_textsura" ||
             type == "reason_textsura"){

             // For sura searches the key is a 1-based sura number. Subtracting 1 gives its
             // position in surasAr.
             searchET?.setText(surasAr[itemKey.toInt()-1])
         }else{
             searchET?.setText(itemKey)
         }

        addList(itemKey,add)

        call?.cancel()
        // A picked sura starts from the first page, as a typed search does.
        currentPage = 0
        val newest= key!!.size-1
        // Fetches unless this entry has a known non-zero total that it has already reached. Right
        // after addList with add true, the entry holds current 1 and total 0, so the test passes
        // and the progress bar is shown. An entry with current 3 and total 3 would fetch nothing.
        if(!(mCurrentPage!![newest]>=mTotalPage!![newest] && mTotalPage!![newest]!=0)){
            if(mTotalPage!![newest]==0){
                progress?.visibility = View.VISIBLE
            }

            if(type== "meaning_textsura"||
                type== "reason_textsura"
            ){

                // Sura modes send "0" as the text along with the sura number, and ayah modes send
                // the typed key with sura 0.
                getData("0", itemKey.toInt())
            }else{
                getData(itemKey, 0)
            }
        }
    }

    /**
     * Stores the query for later pages, then sends it to the controller that matches the mode,
     * along with the Retrofit call and the local storage names.
     */
    private fun getData(s: String?, sura: Int) {
        current_text = s
        current_sura = sura

        if(type!!.contains("meaning_text")){



            // Asks for 20 results per page, at currentPage.
            call= APIClient.getClient().getMeanSura(s!!, sura, 20, currentPage)

            val STORAGE_PATH = DownloadUtils.MAANEE_STORAGE_PATH

            val DATABASE_NAME = "2.db"
            Log.d("text4545", s)
            Log.d("text4545", ""+ sura)
            if (textsController != null) {
                // The anonymous TypeToken subclass keeps the full List<Tafser> type, which erasure
                // would otherwise lose.
                val myType = object : TypeToken<List<Tafser>>() {}.type

                textsController!!.fetch(this, myType, call!!, STORAGE_PATH!!, DATABASE_NAME, s, sura)
            }
        }else{

            // The reason path sends only the sura. ItemController was built with this activity,
            // which implements FetchItemListener.
            call= APIClient.getClient().getReasonSura(sura)

            val STORAGE_PATH = DownloadUtils.NZOLSURA_STORAGE_PATH

            val DATABASE_NAME = "1.db"


            if (itemController != null) {
                itemController!!.fetch(this, call!!, STORAGE_PATH, DATABASE_NAME, sura, 0)
            }
        }

    }

    /**
     * Looks up each view once. cleatTVIcon is the filterIcon view, fontIV is iconIV1 and shareIV
     * is iconIV3.
     */
    override fun bindViews() {

        headerTV = findViewById(R.id.headerTV)


        searchCountLayout = findViewById(R.id.searchCountLayout)
        searchContentLayout = findViewById(R.id.searchContentLayout)
        cleatTVIcon = findViewById(R.id.filterIcon)

        bottomMenuLayout = findViewById(R.id.bottomMenuLayout)

        fontIV = findViewById(R.id.iconIV1)
        shareIV = findViewById(R.id.iconIV3)
        fontLayout = findViewById(R.id.fontLayout)
        increaseFontIV = findViewById(R.id.increaseFontIV)
        decreaseFontIV = findViewById(R.id.decreaseFontIV)
        closeImg = findViewById(R.id.backBT)
        resultRV= findViewById(R.id.ayahRV)

        progress = findViewById(R.id.progress)

        searchET = findViewById(R.id.searchET)
        noResultIV = findViewById(R.id.noResultIV)
        noResultLayout = findViewById(R.id.noResultLayout)
        contentLayout = findViewById(R.id.contentLayout)
    }

    override fun onFetchDataProgress() {
        Log.d(TAG_RESULTS_ACT, "progress")
    }

    override fun onFetchDataError() {
        Log.d(TAG_RESULTS_ACT, "error")
    }

    /**
     * The reason sura mode skips the list handling and only reveals the list and hides the
     * progress bar.
     */
    override fun onFetchDataComplete(data: java.util.ArrayList<Tafser>?, page: Int) {

        if(type!="reason_textsura") {
            val list = ArrayList<Tafser>()
            list.addAll(data!!)
            Log.d("text4545", "page ${page}")
            Log.d("text4545", "page ${page}")

            noResultLayout?.visibility = if (list.size == 0) View.VISIBLE else View.GONE

                // Page 0 replaces the adapter contents and stops. A positive page is taken as the
                // total page count: the results are appended and the next page is requested. For
                // example, with page 3 and currentPage 0, requests go out for pages 1, 2 and 3,
                // and the last reply stops the chain because 3 is not less than 3.
                if (page == 0) {
                    ayahResultAdapter?.refresh(list)
                    Log.d("text4545", "size ${list.size}")

                } else {

                    totalPage = page

                    ayahResultAdapter?.add(list)

                    if (currentPage < totalPage) {
                        currentPage = currentPage + 1

                        getData(current_text, current_sura!!)
                    }


            }
        }

        resultRV?.visibility = View.VISIBLE
        progress?.visibility = View.GONE

    }

    override fun onFetchItemProgress() {
        Log.d(TAG_RESULTS_ACT, "progress")
    }

    override fun onFetchItemError(errorMsg: String) {
        Log.d(TAG_RESULTS_ACT, "error $errorMsg")
    }

    /**
     * Builds one Tafser from the reply's suraName1 and result fields on an io thread, then appends
     * it to the adapter on the main thread, where views may be changed.
     */
    @SuppressLint("CheckResult")
    override fun onFetchItemComplete(item: JSONObject) {

        Observable.fromCallable {
            val tafser = Tafser()

            tafser.arSuraName= item.getString("suraName1")
            tafser.result= item.getString("result")

            val list = ArrayList<Tafser>();
            list.add(tafser)

            list
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {result ->

                ayahResultAdapter?.add(result)

                resultRV?.visibility = View.VISIBLE
                progress?.visibility = View.GONE
            }


    }
    /**
     * Cancels any request still in flight when the screen goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        call?.cancel()

    }
    companion object {

        /**
         * Used both as the current_activity marker set in onCreate and as the log tag.
         */
        @JvmField
        var TAG_RESULTS_ACT = "ResultActivity"
    }


}
