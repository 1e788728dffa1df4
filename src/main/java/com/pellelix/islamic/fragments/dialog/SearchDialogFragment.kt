/*
 * A full-screen dialog that runs an ayah search and lists the results in a RecyclerView. The
 * search scope (sura, juza, page, hizb) and the query text come from the fragment arguments. When
 * the host language is "ar", one local database query runs off the main thread and then replaces
 * the adapter. When it is "en", the code searches a translation, either from a downloaded
 * translation database or from a paged remote API, and each batch is appended through
 * setTransAdapter. The scroll listener, getTranslations and the network callback share the paging
 * state in mCurrentPage, totalPageCount and isLoading.
 */
package com.pellelix.islamic.fragments.dialog

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonElement
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.quran_pages.QuranTransPagesActivity
import com.pellelix.islamic.adapters.SearchResultAdapter
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.database.external.StorageDataBaseAccess
import com.pellelix.islamic.helpers.PaginationScrollListener
import com.pellelix.islamic.models.Ayah
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.Tools
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchDialogFragment : DialogFragment() {
    companion object {
        var TAG_SEARCH = "SearchDialogFragment"
    }

    /**
     * The scroll listener sets this to true before asking for a page, and it is cleared when a
     * successful batch arrives, so the listener does not request again while a page is in flight.
     */
    var isLoading: Boolean = false
        private set

    var isLastPage: Boolean = false
        private set;
    /**
     * Read from the "pagesCount" field of a remote response. It stays 0 for local database
     * results, so with mCurrentPage at 1 the check in loadMoreItems fails and no further page is
     * requested.
     */
    var totalPageCount: Int = 0
        private set;

    private var ayahRV: RecyclerView? = null
    private var detailsTV: TextView? = null
    private var noResultLayout: LinearLayout? = null
    private var closeImg: ImageView? = null
    private var progress: ProgressBar? = null

    /**
     * A 1-based page number sent to the remote search. It only advances while it is below
     * totalPageCount.
     */
    private var mCurrentPage = 1;
    private var layoutManager:LinearLayoutManager? =null
    private var ctx: BaseActivity? = null
    private var ayahs: ArrayList<Ayah>? = null
    private var ayahAdapter: SearchResultAdapter? = null
    private var sura: Int = 0
    private var juza: Int = 0
    private var hizb: Int = 0
    private var page: Int = 0
    private var text: String? = null
    private var key: ArrayList<String>? = null
    private var translations: ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses a theme without an action bar, and onStart stretches the window to match the
        // parent, so the dialog covers the whole screen.
        setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar)
        // The host must be a BaseActivity, because initViews reads its language to choose the
        // search path.
        ctx = activity as BaseActivity?
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_search, container, false)
        bindViews(view)
        initViews()
        return view
    }
    private fun handelListener(){


                // Relies on initViews having already created layoutManager. For example, with
                // totalPageCount 3, reaching the end on page 1 moves to page 2 and fetches it,
                // while on page 3 nothing more is fetched. setLoading(true) runs before the page
                // check.
                ayahRV?.addOnScrollListener(object : PaginationScrollListener(layoutManager!!) {
                    override fun loadMoreItems() {
                        setLoading(true);
                        if (mCurrentPage < totalPageCount) {
                            mCurrentPage++;
                            getTranslations();
                        }
                    }

                    override fun setLoading(loading: Boolean) {
                        this@SearchDialogFragment.isLoading = loading
                    }

                    override val totalPageCount: Int
                        get() = this@SearchDialogFragment.totalPageCount

                    override val isLastPage: Boolean
                        get() = this@SearchDialogFragment.isLastPage

                    override val isLoading: Boolean
                        get() = this@SearchDialogFragment.isLoading

                })



    }

    private fun bindViews(v: View) {
        ayahRV = v.findViewById(R.id.ayahRV)
        detailsTV = v.findViewById(R.id.detailsTV)
        noResultLayout = v.findViewById(R.id.noResultLayout)
        closeImg = v.findViewById(R.id.closeImg)
        progress = v.findViewById(R.id.progress)
    }

    override fun onStart() {
        super.onStart()
        // The dialog can be null when the fragment is not shown as a dialog, so the resize only
        // happens when one exists.
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    private fun initViews() {
        // Bundle.getInt returns 0 for a missing key, so an absent scope value reaches the queries
        // as 0. The arguments bundle itself must be present.
        sura = arguments?.getInt("sura")!!
        juza = arguments?.getInt("juza")!!
        page = arguments?.getInt("page")!!
        hizb = arguments?.getInt("hizb")!!
        text = arguments?.getString("ayah_text")
        ayahs = ArrayList<Ayah>()
        translations = ArrayList<String>()
        // Starts with empty lists. The English path appends into this adapter through add, while
        // the Arabic path throws it away and builds a new one.
        ayahAdapter = SearchResultAdapter(translations,dialog!!, ctx!!, ayahs!!, key)
         layoutManager= LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
        ayahRV!!.layoutManager = layoutManager
        ayahRV!!.adapter = ayahAdapter
        // The pagination listener is installed only for English, and before the first request is
        // made.
        if (ctx!!.language=="en"){
            handelListener();
        }

        if (ctx!!.language=="ar"){
            var db= DatabaseAccess.getInstance(ctx!!,null)
            // The database work runs on an IO thread. The saved user's ayahHelper is passed to
            // getAyah, and the result is stored in the ayahs field, which the subscriber reads
            // back on the main thread.
            Observable.fromCallable({
                var currentUser = PrefUtils.getCurrentUser(ctx)

                var ayahData = currentUser!!.ayah
                db.open()
                var helper = ayahData!!.ayahHelper
                ayahs = db.getAyah(helper!!, sura, juza, page, hizb, text!!)
                db.close()
                true
            }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result: Boolean ->
                    progress!!.visibility = View.GONE
                    // This adapter is built without a translation list, because the local Arabic
                    // search returns ayahs only.
                    ayahAdapter = SearchResultAdapter(dialog!!,ctx!!, ayahs!!, key)
                     layoutManager=
                            LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
                    ayahRV!!.layoutManager = layoutManager
                    ayahRV!!.adapter = ayahAdapter
                    val totalItems = ayahs!!.size
                    // Shows the quoted query followed by the converted count. For example, the
                    // query mercy with 12 results gives a space, "mercy", " - ", and then
                    // Tools.converNumToArabic applied to "12".
                    detailsTV!!.text =
                        " " + '"' + text + '"' + " - " + Tools.converNumToArabic(
                            "" + totalItems,
                            false
                        )
                    // The no-result layout is only ever made visible here and is never hidden
                    // again.
                    if (ayahs!!.size == 0)
                        noResultLayout!!.visibility = View.VISIBLE
                }
        }
            else if (ctx!!.language=="en"){

               getTranslations();

        }
          closeImg!!.setOnClickListener({
                dialog!!.dismiss()
        })
    }

    private fun getTranslations(){
        // Expects the host to be a QuranTransPagesActivity. The translation id names the local
        // file, so id 5 becomes "5.db" under TRANSLATION_STORAGE_PATH.
        var currentLanguageTrans = (this.ctx as QuranTransPagesActivity?)!!.languageTrans
        val trId = currentLanguageTrans?.id
        val transFileName = trId.toString() + ".db"
        val path = DownloadUtils.TRANSLATION_STORAGE_PATH
        // When the file is present, the whole result comes back in one call. totalPageCount stays
        // 0, so scrolling never asks for more.
        if (DownloadUtils.isFileExists(path + transFileName, requireActivity())) { //file exists in storage
            val db =
                StorageDataBaseAccess.getStorageInstance(
                    requireActivity(),
                    transFileName,
                    path
                )
            Observable.fromCallable({
                // The Arabic-detection flag is passed along with the query. The count shown later
                // is simply the number of rows in the returned array.
                db.getTranslationSearchResult(isProbablyArabic(text) , text!!, requireActivity())
            })
                .subscribeOn(Schedulers.io())
                .observeOn(
                    AndroidSchedulers.mainThread()
                )
                .subscribe(
                    { result ->
                        setTransAdapter(result, result.length()) })
        } else {
            // The English-text endpoint is built first, with the fixed arguments 0 and 30 and the
            // current page. It is swapped for the Arabic endpoint when the query contains Arabic
            // code points.
            var call :Call<JsonElement>?
            var client = APIClient.getClient()

             call = client.getTarjemSearch(trId!!, text!!, juza,
                hizb, sura, 0, 30, mCurrentPage
            )
            if (isProbablyArabic(text)){

                var client = APIClient.getClient()

                call = client.getTarjemSearchAr(trId, text!!, juza,
                    hizb, sura, 0, 30, mCurrentPage
                )


            }

            // The request is asynchronous. Retrofit on Android delivers these callbacks on the
            // main thread, which is why views are updated directly inside them.
            call.enqueue(object : Callback<JsonElement?> {
                override fun onResponse(call: Call<JsonElement?>, response: Response<JsonElement?>) {
                    if (response.isSuccessful) {
                        val resultData = response.body().toString()
                        Log.d(TAG_SEARCH, resultData)
                        var jsonArray: JSONArray
                        try {

                            val jsonObject = JSONObject(resultData)
                            // The body must be an object holding a searchResults array, itemsCount
                            // and pagesCount. If itemsCount is missing, the JSONException skips
                            // both the display and the page-count update.
                            jsonArray = jsonObject.getJSONArray("searchResults")

                            setTransAdapter(jsonArray, jsonObject.getInt("itemsCount"))
                            totalPageCount = jsonObject.getInt("pagesCount")
                            isLoading = false

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    else {
                        try {
                            // The error body is only logged. Parsing it as JSON serves to report
                            // malformed errors, and the parsed object is discarded.
                            val errorData = response.errorBody()!!.string()
                            Log.d(TAG_SEARCH, "error $errorData")
                            JSONObject(errorData)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Log.d(TAG_SEARCH, "error $e")
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    // Runs for both successful and error responses, so the spinner stops either
                    // way.
                    progress!!.visibility = View.GONE

                }

                override fun onFailure(call: Call<JsonElement?>, t: Throwable) {
                    progress!!.visibility = View.GONE
                }
            })
        }


    }
    /**
     * Turns each result object into an Ayah using arTextTashkel, ayaNumber and suraNumber, plus a
     * translation string at the same index. Both lists are then appended to the adapter. A single
     * missing field raises a JSONException that drops the whole batch.
     */
    private fun setTransAdapter(j: JSONArray, totalItems: Int) {
        try {
            val ayahs: ArrayList<Ayah> = ArrayList()
            var transList: ArrayList<String> = ArrayList()
            for (i in 0 until j.length()) {
                val jsonObj = j.getJSONObject(i)
                val ayah = Ayah()
                ayah.text = jsonObj.getString("arTextTashkel")
                ayah.ayahNum = jsonObj.getInt("ayaNumber")
                ayah.suraNum = jsonObj.getInt("suraNumber")
                transList.add(jsonObj.getString("translatedText"))
                ayahs.add(ayah)
            }
            progress!!.visibility = View.GONE
            ayahAdapter!!.add(transList, ayahs)
            // For an Arabic query the quoted text comes first. Otherwise the count leads and the
            // quoted text follows.
            if (isProbablyArabic(text))
                detailsTV!!.text = " " + '"' + text + '"' + " - " + Tools.converNumToArabic(totalItems.toString(), false)
            else
                detailsTV!!.text = Tools.converNumToArabic(totalItems.toString(), false) + " - " + '"' + text + '"' + " "
            isLoading = false
            // Only the current batch is checked, so an empty later page also shows the no-result
            // layout.
            if (ayahs.size==0)
                noResultLayout!!.visibility = View.VISIBLE

        } catch (e: JSONException) {
            Log.d("error1512", e.message!!)
        }
    }

    // True if any code point falls in the Arabic Unicode range
    fun isProbablyArabic(s: String?): Boolean {
        // s must not be null. The loop steps by Character.charCount so that surrogate pairs
        // advance two chars. The range 1536..1760 is 0x0600 to 0x06E0, so "abc" returns false,
        // while a string whose first letter is U+0633 (1587) returns true right away.
        var i = 0
        while (i < s!!.length) {
            val c = s.codePointAt(i)
            if (c in 1536..1760)
                return true
            i += Character.charCount(c)
        }
        return false
    }


}
