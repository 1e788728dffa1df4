/*
 * Shows a paged list of tafser entries, or erab entries when the intent type is "erab_text", for
 * the sura of the user's saved ayah, optionally filtered by a search term. onCreate binds views,
 * sets search to "0" and calls initViews, which resets paging, builds a fresh adapter and
 * TextsController and requests page 1 through getTefser. Results arrive through the
 * FetchDataListener callbacks, which append rows to the adapter and record the total page count.
 * The scroll listener then requests further pages one at a time. Submitting a search, clearing it,
 * or pressing back with text present cancels the current call and restarts from page 1.
 */
package com.pellelix.islamic.activities

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.view.GravityCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.JsonElement
import com.pellelix.islamic.R
import com.pellelix.islamic.adapters.AyahResultAdapter
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.controller.FetchDataListener
import com.pellelix.islamic.controller.TextsController
import com.pellelix.islamic.fragments.dialog.MofserDialogFragment
import com.pellelix.islamic.models.Ayah
import com.pellelix.islamic.models.Mofser
import com.pellelix.islamic.models.Tafser
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools

import retrofit2.Call

class TafserActivity : BaseActivity(), FetchDataListener<Tafser> {
    /**
     * Set while a page request is in flight so the scroll listener doesn't send a second one;
     * cleared by both fetch callbacks and by initViews.
     */
    private var isLoading: Boolean = false
    private var nestedScrollView: NestedScrollView? = null
    private var mofserCardView: CardView? = null
    private var loadMoreProgressView: ProgressBar? = null
    private var layoutManager: LinearLayoutManager? = null
    private var bottomArrowImg: ImageView? = null
    private var headerStarIV: ImageView? = null
    private var clearETImg: ImageView? = null
    private var filterIcon: ImageView? = null
    private var showQuranListLayout: LinearLayout? = null
    private var tafserAyahLayout: LinearLayout? = null
    private var headerTxt: TextView? = null
    var mofserTV: TextView? = null
    private var mofserLayout: LinearLayout? = null
    private var tafserRV: RecyclerView? = null
    private var type: String? = null
    private var ctx: BaseActivity? = null
    private var ayahResultAdapter: AyahResultAdapter? = null
    var mofser: Mofser? = null
    private var ayah: Ayah? = null
    private var texts: TextsController<Tafser>? = null
    /**
     * 1-based page that getTefser requests next; mTotalPage stays 0 until the first response
     * arrives, so no further page can load before then.
     */
    private var mCurrentPage: Int = 0
    private var mTotalPage: Int = 0
    /**
     * The request last built by getTefser; cancelled when a new search is submitted or the search
     * is cleared.
     */
    private var call: Call<JsonElement>? = null
    private var blockSearchLayout: LinearLayout? = null
    private var searchET: EditText? = null
    /**
     * Text passed to the API as the search term; "0" is what the code sends when no search is
     * active.
     */
    var search: String? = null

    private var storagePath: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tafser)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        current_activity = TAG_TAFSER
        // ctx must be set before bindViews, which builds the LinearLayoutManager with it.
        ctx = this
        language = "ar"
        type = intent.extras?.getString("type")

        bindViews()
        // Must be non-null before initViews, because getTefser asserts text with !!.
        search = "0"
        initViews()
        handelListener()
        navMenu()
    }

    override fun navMenu() {
        super.navMenu()
        indexViewItem.setOnClickListener {
            drawer.closeDrawer(GravityCompat.START)
            showQuranListDialog(type)
        }
    }

    override fun handelListener() {

        // Paging by scroll is only wired on API 23 and up, where View.setOnScrollChangeListener
        // exists; on older versions only the first page loads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // load the next page when scrolled to the bottom
            nestedScrollView?.setOnScrollChangeListener { view: View, _: Int, scrollY: Int, _: Int, _: Int ->
                view as NestedScrollView
                // True only at the very bottom: with content 3000 px tall and a 1000 px viewport,
                // this fires at scrollY 2000. While a page loads, no other is asked for.
                if (scrollY == view.getChildAt(0)
                        .measuredHeight - view.measuredHeight && mCurrentPage < mTotalPage && !isLoading
                ) {
                    isLoading = true

                    // Advanced before the request so getTefser asks for the next page; e.g. with
                    // mTotalPage 3, pages 2 and 3 load on successive bottom hits and then loading
                    // stops.
                    mCurrentPage += 1
                    getTefser(search)

                    loadMoreProgressView?.visibility = View.VISIBLE
                }
            }
        }
        mofserLayout?.setOnClickListener {
            showMofserDialog()
        }
        showQuranListLayout?.setOnClickListener {
            // Always opens the list in tafser_text mode, unlike the drawer entry, which passes the
            // activity's own type.
            showQuranListDialog("tafser_text")
        }


        searchET?.setOnEditorActionListener { v, actionId, event ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Cancels the in-flight request before initViews rebuilds the adapter and restarts
                // at page 1 for the new term.
                call?.cancel()
                search = v.text.toString().trim { it <= ' ' }
                initViews()
                blockSearchLayout?.visibility = View.VISIBLE
                // The field stays locked, with the block layout shown, until clearET runs from the
                // clear icon or from back.
                searchET?.isEnabled = false
                Tools.hideKeyBoard(ctx!!)
            }

            handled
        }

        clearETImg?.setOnClickListener {
            clearET()
            search = "0"
            initViews()
        }
    }



    /**
     * Resets the search UI and cancels the current request; callers then set search to "0" and
     * call initViews to reload the unfiltered list.
     */
    fun clearET(){
        call?.cancel()
        call = null
        blockSearchLayout?.visibility = View.GONE
        searchET?.isEnabled = true
        searchET?.setText("")
    }


    /**
     * @showMofserDialog: to view mofser dialog
     */
    private fun showMofserDialog() {
        val mofserDailog = MofserDialogFragment()
        mofserDailog.show(ctx!!.supportFragmentManager, MofserDialogFragment.TAG_MOFSERS)

    }


    /**
     * Restarts the list from page 1 for the saved ayah's sura, so the ayah and its suraNum must be
     * non-null. The header uses the name at index suraNum - 1, so sura 1 reads index 0 of
     * sura_names.
     */
    fun initViews() {
        ayah = PrefUtils.getCurrentUser(ctx)?.ayah

        headerStarIV?.visibility = View.GONE
        filterIcon?.visibility = View.GONE
        tafserRV?.visibility = View.GONE
        bottomArrowImg?.visibility = View.VISIBLE
        if (type == "erab_text") {
            mofserCardView?.visibility = View.GONE
        }

        val suraNameArray: Array<String> = StringUtils.getStringArray(ctx!!, "sura_names")
        headerTxt?.text = StringUtils.getString(ctx!!, "sura_") + " " + suraNameArray[ayah?.suraNum!! - 1]

        mCurrentPage = 1
        mTotalPage = 0
        isLoading = false

        mofser = ayah?.ayahHelper?.mofser
        mofserTV?.text = mofser?.title

        // A new, empty adapter replaces the old one so a new search or a reset doesn't keep
        // earlier rows.
        ayahResultAdapter = AyahResultAdapter(ctx, type, ArrayList())
        tafserAyahLayout?.visibility = View.GONE
        tafserRV?.adapter = ayahResultAdapter
        texts = TextsController(this)

        getTefser(search)

    }


    /**
     * Builds the request for the current page and hands it to TextsController.fetch with a storage
     * path and database name; results come back through this activity's callbacks. mofser.id is
     * read even in erab mode, so mofser must be non-null either way.
     */
    fun getTefser(text: String?){
        var dbName = "${mofser?.id!!}.db"
        call = APIClient.getClient().getTafserSura(
            mofser?.id!!,
            text!!,
            ayah?.suraNum!!,

            5,
            mCurrentPage
        )
        storagePath = DownloadUtils.TAFSER_STORAGE_PATH

        // Erab mode replaces the tafser call with an erab call that takes no mofser id, and uses
        // the erab storage path with the database name "1.db".
        if (type == "erab_text") {
            call = APIClient.getClient().getErabSura(
                text,
                ayah?.suraNum!!,

                5,
                mCurrentPage
            )
            storagePath = DownloadUtils.ERAB_STORAGE_PATH
            dbName = "1.db"
        }

        texts?.fetch(
            this,
            TafserTypeToken().type,
            call!!,
            storagePath!!,
            dbName,
            text,
            ayah?.suraNum!!
        )
    }
    override fun bindViews() {
        super.bindViews()


        tafserRV = findViewById(R.id.tafserRV)

        // The layout also holds a plain text scroll view and a spinner; this screen hides both and
        // shows the tafser scroll view instead.
        findViewById<NestedScrollView>(R.id.scrollview).visibility = View.GONE
        findViewById<SpinKitView>(R.id.pdView).visibility = View.GONE
        //for tafser view
        nestedScrollView = findViewById(R.id.tafserSV)
        nestedScrollView?.visibility = View.VISIBLE
        loadMoreProgressView = findViewById(R.id.loadMoreProgressBar)
        layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
        headerTxt = findViewById(R.id.headerSuraNameTV)
        mofserTV = findViewById(R.id.mofserTV)
        mofserLayout = findViewById(R.id.mofserLayout)
        tafserAyahLayout = findViewById(R.id.tafserAyahLayout)
        headerStarIV = findViewById(R.id.headerStarIV)

        filterIcon = findViewById(R.id.filterIcon)
        bottomArrowImg = findViewById(R.id.bottomArrowImg)
        showQuranListLayout = findViewById(R.id.showQuranListLayout)
        blockSearchLayout = findViewById(R.id.blockSearchLayout)
        clearETImg = findViewById(R.id.clearETImg)
        searchET = findViewById(R.id.searchET)

        mofserCardView = findViewById(R.id.card_view)

    }



    override fun onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            // Back first clears an active search and reloads the unfiltered list; the screen
            // closes only when the search field is empty.
            if (!TextUtils.isEmpty(searchET!!.text.toString().trim { it <= ' ' }) ){
                clearET()
                search = "0"
                initViews()
            }else{
                super.onBackPressed()

            }
        }

    }

    companion object {
        var TAG_TAFSER = "TafserActivity"
    }


    override fun onFetchDataProgress() {
    }

    /**
     * Resetting isLoading lets the next bottom scroll send another request.
     */
    override fun onFetchDataError() {
        isLoading = false
    }

    /**
     * Appends each page to the existing adapter rather than replacing it, and stores totalPages
     * for the scroll listener's bound check. result must be non-null, since it is asserted with
     * !!.
     */
    override fun onFetchDataComplete(result: ArrayList<Tafser>?, totalPages: Int) {
        isLoading = false
        mTotalPage = totalPages
        val new = ArrayList<Tafser>()
        new.addAll(result!!)
        ayahResultAdapter?.add(new)
        tafserRV?.layoutManager = layoutManager
        tafserRV?.adapter = ayahResultAdapter
        tafserRV?.visibility = View.VISIBLE

        loadMoreProgressView?.visibility = View.GONE

    }
}
