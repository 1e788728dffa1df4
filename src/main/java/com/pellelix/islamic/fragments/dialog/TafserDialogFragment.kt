/*
 * Shows the tafser of the current user's ayah, or its erab when the "content" argument is
 * "erab_text", either for the whole mushaf page or for one ayah, as chosen by the "type" argument.
 * onCreate reads the arguments; onCreateView loads the ayah, binds the views, fills the header and
 * mofser title, and reads tefser, which starts a fetch with this fragment as listener. Page
 * results come back through onFetchDataComplete into a RecyclerView, and single-ayah results come
 * back as JSON through onFetchItemComplete into two text views. displayReceivedData swaps the
 * mofser and fetches again, and the share button reads whatever the last fetch stored.
 */
package com.pellelix.islamic.fragments.dialog

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.adapters.AyahResultAdapter
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.controller.FetchDataListener
import com.pellelix.islamic.controller.FetchItemListener
import com.pellelix.islamic.controller.ItemController
import com.pellelix.islamic.controller.PageController
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.models.Ayah
import com.pellelix.islamic.models.Mofser
import com.pellelix.islamic.models.Tafser
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements both listener interfaces because page fetches report through FetchDataListener and
 * single-ayah fetches report through FetchItemListener.
 */
class TafserDialogFragment : DialogFragment(), FetchDataListener<Tafser>, FetchItemListener {
    private var ctx: BaseActivity? = null
    private var type: String? = null
    private var ayah: Ayah? = null
    /**
     * Filled by either completion callback; the share action reads only index 0, so it needs a
     * finished fetch.
     */
    private var tafsers: ArrayList<Tafser>? = null
    private var shareImg: ImageView? = null
    private var closeImg: ImageView? = null
    private var pdView: ProgressBar? = null
    private var tafserTV: TextView? = null
    var mofserTV: TextView? = null
    private var ayahTV: TextView? = null
    private var headerTxt: TextView? = null
    private var tafserRV: RecyclerView? = null
    private var ayahResultAdapter: AyahResultAdapter? = null
    /**
     * Public so displayReceivedData can replace it; tefser reads its id for every request.
     */
    var mofser: Mofser? = null
    private var mofserLayout: LinearLayout? = null
    private var tafserAyahLayout: LinearLayout? = null
    private var mofserCardView: CardView? = null
    /**
     * When this is "erab_text", the request, storage folder and database all change, the mofser
     * card is hidden, and the value is handed to the adapter.
     */
    private var content: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The full-screen style applies when arguments exist and "popup" is false or absent,
        // because Bundle.getBoolean defaults to false. With no arguments, the comparison sees null
        // and the default dialog style stays.
        if (arguments?.getBoolean("popup") == false) {
            setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar)
        }
        ctx = activity as BaseActivity?
        type = arguments?.getString("type")
        content = arguments?.getString("content")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_tafser, container, false)
        super.onCreate(savedInstanceState)
        // Every later step, including the header, mofser and request, reads this ayah, so it must
        // be set before initViews runs.
        ayah = PrefUtils.getCurrentUser(ctx)!!.ayah
        bindViews(view)
        initViews()
        handelListener()
        return view
    }

    private fun handelListener() {
        closeImg?.setOnClickListener { dialog?.dismiss() }
        shareImg?.setOnClickListener {
            // Builds the share text as the ayah text with its number in parentheses, then the sura
            // name, the mofser title, and the tafser result.
            var tafserTxt = tafsers!![0].originalText + " (" + tafsers!![0].ayaNumber + ")" + "\n"
            val sura = StringUtils.getString(ctx!!, "sura_")
            val suraNames = resources.getStringArray(R.array.sura_names)
            // suraNum is 1-based, so sura 1 maps to suraNames[0].
            tafserTxt += sura + " " + suraNames[ayah!!.suraNum - 1] + "\n"
            tafserTxt += StringUtils.getString(
                requireContext(),
                "tafaser_sadi"
            ) + " " + mofser!!.title + "\n"
            // Concatenating the Spanned from Html.fromHtml keeps only its plain text, so the HTML
            // tags are dropped from the shared text.
            tafserTxt += Html.fromHtml(tafsers!![0].result)
            Tools.shareText(tafserTxt, ctx!!)
        }
        mofserLayout!!.setOnClickListener { showMofserDialog() }
    }

    private fun showMofserDialog() {
        val mofserDialogFragment = MofserDialogFragment()
        mofserDialogFragment.show(ctx!!.supportFragmentManager, MofserDialogFragment.TAG_MOFSERS)
    }

    private fun initViews() {
        // Erab comes from a single fixed source, so the card for choosing a mofser is hidden.
        if (content == "erab_text") {
            mofserCardView!!.visibility = View.GONE
        }
        val suraNames = StringUtils.getStringArray(ctx!!, "sura_names")
        // In page mode, the header names every sura on the page. For example, a page holding suras
        // 2 and 3 gets the "sura_" string followed by suraNames[1] and suraNames[2].
        if (type == "page") {
            val databaseAccess = DatabaseAccess.getInstance(ctx!!, null)
            // The database is opened only for this one query and closed right after it.
            databaseAccess.open()
            val suraNumbers = databaseAccess.getPageSuras(ayah!!.pageNum)
            databaseAccess.close()
            var headerTitle = StringUtils.getString(requireContext(), "sura_")
            for (i in suraNumbers.indices) {
                headerTitle = headerTitle + " " + suraNames[suraNumbers[i] - 1]
            }
            headerTxt!!.text = headerTitle
        } else {
            headerTxt!!.text = StringUtils.getString(
                requireContext(),
                "sura_"
            ) + " " + suraNames[ayah!!.suraNum - 1]
            Log.d("suraaaa", "" + ayah!!.suraNum)
        }
        // The mofser comes from the ayah's helper before the fetch because the tefser getter
        // dereferences mofser.
        val ayahHelper = ayah!!.ayahHelper!!
        mofser = ayahHelper.mofser
        mofserTV!!.text = mofser!!.title
        // Reading this property runs its getter, which starts the fetch; the value itself is only
        // Unit.
        tefser
    }

    // Loads the tafser (or erab) either for the whole page or for the single ayah
    val tefser: Unit
        get() {
            // Reads "type" from the arguments again rather than from the field. Any value other
            // than "page" or "ayah" starts no fetch.
            if (arguments?.getString("type") == "page") {
                // The tafser call, folder and database are the defaults, all replaced together
                // when the content is erab (whose download is erab/1.db).
                var tafserCall = APIClient.getClient().getTafserPage(mofser!!.id, ayah!!.pageNum)
                var tafsersStorageDir = DownloadUtils.TAFSER_STORAGE_PATH
                var dbId = mofser!!.id
                if (content == "erab_text") {
                    tafserCall = APIClient.getClient().getErabPage(ayah!!.pageNum)
                    tafsersStorageDir = DownloadUtils.ERAB_STORAGE_PATH
                    dbId = 1
                }
                // The page number and database id go to PageController, and its results come back
                // through onFetchDataComplete.
                PageController(this).fetch(
                    requireActivity(),
                    tafsersStorageDir,
                    object : TypeToken<List<Tafser>>() {}.type,
                    tafserCall,
                    ayah!!.pageNum,
                    dbId
                )
            } else if (arguments?.getString("type") == "ayah") {
                var tafserCall = APIClient.getClient()
                    .getTafaser(mofser!!.id, ayah!!.suraNum, ayah!!.ayahNum, ayah!!.ayahNum)
                var tafsersStorageDir = DownloadUtils.TAFSER_STORAGE_PATH
                // The database file is named after the mofser id, so mofser 3 reads "3.db".
                var dbName = mofser?.id.toString() + ".db"
                if (content == "erab_text") {
                    tafserCall = APIClient.getClient().getErab(ayah!!.suraNum, ayah!!.ayahNum, ayah!!.ayahNum)
                    tafsersStorageDir = DownloadUtils.ERAB_STORAGE_PATH
                    dbName = "1.db"
                }
                // Requests the range from the ayah to itself, so only one ayah is fetched; the
                // JSON reply comes back through onFetchItemComplete.
                ItemController(this).fetch(
                    requireActivity(),
                    tafserCall,
                    tafsersStorageDir,
                    dbName,
                    ayah!!.suraNum, ayah!!.ayahNum
                )
            }
        }

    private fun bindViews(v: View) {
        tafserRV = v.findViewById(R.id.tafserRV2)
        pdView = v.findViewById(R.id.tafserPD)
        closeImg = v.findViewById(R.id.closeImg)
        shareImg = v.findViewById(R.id.shareImg)
        headerTxt = v.findViewById(R.id.headerTxt)
        tafserTV = v.findViewById(R.id.resultTV)
        mofserTV = v.findViewById(R.id.mofserTV)
        ayahTV = v.findViewById(R.id.ayahTV)
        mofserLayout = v.findViewById(R.id.mofserLayout)
        tafserAyahLayout = v.findViewById(R.id.tafserAyahLayout)
        mofserCardView = v.findViewById(R.id.card_view)
    }

    /**
     * Keeps the current type and content and refetches with the new mofser, so the header stays as
     * it is.
     */
    fun displayReceivedData(mofser: Mofser) {
        this.mofser = mofser
        mofserTV?.text = mofser.title
        tefser
    }

    /**
     * Progress and error callbacks only toggle the progress bar; an error leaves the earlier
     * content on screen.
     */
    override fun onFetchDataProgress() {
        pdView?.visibility = View.VISIBLE
    }

    override fun onFetchDataError() {
        pdView?.visibility = View.GONE
    }

    override fun onFetchDataComplete(data: ArrayList<Tafser>?, page: Int) {
        tafsers = data
        // The content value is passed along with the list, so the adapter receives the erab or
        // tafser mode.
        ayahResultAdapter = AyahResultAdapter(ctx, content, tafsers)
        val layoutManager: LinearLayoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
        // Hides the single-ayah layout so that the page list takes its place.
        tafserAyahLayout?.visibility = View.GONE
        tafserRV?.visibility = View.VISIBLE
        tafserRV?.layoutManager = layoutManager
        tafserRV?.adapter = ayahResultAdapter
        pdView?.visibility = View.GONE
        // The share button is made visible only after a page result arrives.
        shareImg?.visibility = View.VISIBLE
    }

    override fun onFetchItemProgress() {
        pdView?.visibility = View.VISIBLE
    }

    override fun onFetchItemError(errorMsg: String) {
        pdView?.visibility = View.GONE
    }

    override fun onFetchItemComplete(item: JSONObject) {
        // Loads the Uthmanic font from the assets on each completed item fetch, for the ayah text.
        val typeFace = Typeface.createFromAsset(ctx!!.assets, "Fonts/UthmanicHafs1B Ver12.otf")
        // If "tafaser" is missing, the exception is logged and the item ends as an error.
        var content = ""
        // The "tafaser" array is turned back into a JSON string so Gson can parse it into the same
        // Tafser list that page mode uses.
        try {
            content = item.getJSONArray("tafaser").toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            onFetchItemError("")
            return
        }
        val gson = Gson()
        val listType = object : TypeToken<List<Tafser>>() {}.type
        tafsers = ArrayList()
        tafsers!!.addAll(gson.fromJson(content, listType))
        // Only the first entry is shown, since the request covered a single ayah.
        val tafser = tafsers!![0]
        ayahTV?.text =
            tafser.originalText + " " + Tools.converNumToArabic("" + tafser.ayaNumber, true)
        ayahTV?.typeface = typeFace
        // API 24 and later take the mode flag; older versions fall back to the one-argument
        // Html.fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tafserTV?.text = Html.fromHtml(tafser.result, Html.FROM_HTML_MODE_LEGACY)
        } else {
            tafserTV?.text = Html.fromHtml(tafser.result)
        }
        pdView?.visibility = View.GONE
    }

    companion object {
        @JvmField
        var TAG_TAFSER = "TafserDialogFragment"
    }
}
