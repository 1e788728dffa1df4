/*
 * Shows a dialog listing text choices, with the kind of list picked by the "type" string that
 * newInstance stores in the arguments. onCreate reads that type, chooses the dialog style and
 * loads the current user. onCreateView then inflates the layout, binds the views, fills the list
 * and wires the close button, in that order. Most types build a string array on the spot, from
 * resource arrays or from numbered labels. The "azkar" type instead fetches categories through
 * ListController, and the FetchDataListener callbacks drive the progress bar and install the
 * adapter once data arrives.
 */
package com.pellelix.islamic.fragments.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.adapters.TextAdapter
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.controller.FetchDataListener
import com.pellelix.islamic.controller.ListController
import com.pellelix.islamic.models.AzkarCategory
import com.pellelix.islamic.models.User
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.StringUtils
import kotlin.jvm.JvmStatic

/**
 * Receives azkar category results because it passes itself as the listener to ListController.
 */
class TextChoicesFragment : DialogFragment(), FetchDataListener<AzkarCategory> {

    private var ctx: BaseActivity? = null
    private var headerTxt: TextView? = null
    private var closeImg: ImageView? = null
    private var searchLayout: LinearLayout? = null
    private var listRV: RecyclerView? = null
    private var progress: ProgressBar? = null
    private var type: String? = null
    private var list: Array<String>? = null
    private var user: User? = null
    private var azkarCategories: ArrayList<AzkarCategory>? = null
    private var textAdapter: TextAdapter? = null

    fun getAzkarCategories(): ArrayList<AzkarCategory>? {
        return azkarCategories
    }

    /**
     * onFetchDataComplete also overwrites this field, so a value set here lasts only until the
     * next fetch completes.
     */
    fun setAzkarCategories(azkarCategories: ArrayList<AzkarCategory>?) {
        this.azkarCategories = azkarCategories
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the type is empty, so no branch in initViews matches and the adapter
        // is built with a null list.
        type = if (arguments != null) arguments?.getString("type") else ""
        // The hizb, page and juza lists keep the default floating dialog style so onCreateView can size
        // them. Every other type gets the full-screen app theme.
        if (type != "hizb_list" && type != "page_list" && type != "juza_list") {
            setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_NoActionBar)
        }
        // The host activity must be a BaseActivity, or this cast throws. The "repeat" types later
        // read surasAr from it and the repeat settings from the user loaded here.
        ctx = activity as BaseActivity?
        user = PrefUtils.getCurrentUser(ctx)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.content_list, container, false)

        // Keeps the soft keyboard hidden while the dialog is open.
        getDialog()?.getWindow()
                ?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        getDialog()?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The three floating list types span the screen width but take only the height their
        // content needs.
        if (type == "hizb_list" || type == "page_list" || type == "juza_list") getDialog()
                ?.getWindow()?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // bindViews must run first, because initViews and handelListener use the view fields it
        // assigns.
        bindViews(v)
        initViews()
        handelListener()
        return v
    }

    private fun handelListener() {
        closeImg?.setOnClickListener(View.OnClickListener { getDialog()?.dismiss() })
    }

    private fun initViews() {
        // Starts hidden; only onFetchDataProgress shows it, so the local lists never show a
        // spinner.
        progress?.setVisibility(View.GONE)
        if (type == "azkar") {
            headerTxt?.setText(StringUtils.getString(requireContext(), "azkar"))
            getAzkarCat()
        } else {
            if (type == "duration") {
                headerTxt?.setText(StringUtils.getString(requireContext(), "complement_duration"))
                list = StringUtils.getStringArray(requireContext(), "khatma_times")
            } else if (type == "entity") {
                headerTxt?.setText(StringUtils.getString(requireContext(), "werd_entity"))
                list = StringUtils.getStringArray(requireContext(), "werd_durations")
            } else if (type == "waiting") {
                headerTxt?.setText(StringUtils.getString(requireContext(), "waiting"))
                list = StringUtils.getStringArray(requireContext(), "waiting_times")
            } else if (type!!.contains("repeat")) {
                // Needs a stored user with repeat settings, and the ayah types also need their
                // start or end sura set.
                val repeat = user!!.repeat
                var totalNum = 0
                if (type == "repeat_repeat_number") {
                    headerTxt?.setText(StringUtils.getString(requireContext(), "ayah_repeat"))
                    totalNum = 10
                } else if (type == "repeat_start_ayah") {
                    // Sura numbers are 1-based, so sura 2 reads index 1 of surasAr.
                    headerTxt?.setText(StringUtils.getString(requireContext(), "sura_") + " " + ctx!!.surasAr.get(repeat!!.startSura!!.number - 1) + " " + StringUtils
                            .getString(requireContext(), "from_ayah"))
                    // The choices run from 1 to the sura's ayah count; a sura with 7 ayahs gives
                    // "1" through "7".
                    totalNum = repeat!!.startSura!!.ayahNum
                } else if (type == "repeat_end_ayah") {
                    headerTxt?.setText(StringUtils.getString(requireContext(), "sura_") + " " + ctx!!.surasAr.get(repeat!!.endSura!!.number - 1) + " " + StringUtils
                            .getString(requireContext(), "to_ayah"))
                    totalNum = repeat!!.endSura!!.ayahNum
                } else if (type == "repeat_playlist_repeat_number") {
                    headerTxt!!.setText(StringUtils.getString(requireContext(), "playlist_repeat"))
                    totalNum = 10
                }
                // For "repeat_repeat_number" this fills list with "1" through "10", at index i - 1
                // for number i.
                list = Array(totalNum) { "" }
                for (i in 1..totalNum) {
                    list!![i - 1] = "" + i
                }
            } else if (type!!.contains("hizb_list")) {
                headerTxt?.setText(StringUtils.getString(requireContext(), "hizbss"))
                // Builds 60 localized labels, from the hizb label plus 1 up to the hizb label plus
                // 60.
                list = Array(60) { "" }
                for (j in 1..60) {
                    list!![j - 1] = StringUtils.getString(requireContext(), "hizb") + " " + j
                }
            } else if (type!!.contains("juza_list")) {
                headerTxt?.setText(StringUtils.getString(requireContext(), "juzass"))
                list = Array(30) { "" }
                for (j in 1..30) {
                    list!![j - 1] = StringUtils.getString(requireContext(), "juza") + " " + j
                }
            } else if (type!!.contains("page_list")) {
                headerTxt?.setText(StringUtils.getString(requireContext(), "pagess"))
                // One entry per page, 604 in all, numbered from 1.
                list = Array(604) { "" }
                for (j in 1..604) {
                    list!![j - 1] = StringUtils.getString(requireContext(), "page") + " " + j
                }
            }
            // All local types share one adapter, which is given the dialog, the type and the
            // activity as well as the strings.
            textAdapter = TextAdapter(getDialog(), list, type, ctx)
            val llm = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
            listRV?.setLayoutManager(llm)
            listRV?.setAdapter(textAdapter)
        }
        // The search bar is hidden for every type, whether the list is built here or fetched.
        searchLayout?.visibility = View.GONE
    }

    private fun getAzkarCat() {
        // Fetches categories for the app language, using the TypeToken to decode a list of
        // AzkarCategory and passing the azkar storage path. Results come back through the three
        // callbacks below.
        ListController(this)
                .fetch(requireActivity(), object : TypeToken<List<AzkarCategory?>?>() {}.getType(), APIClient.getClient().azkarCat(PrefUtils.getAppLanguageID(ctx)), DownloadUtils.AZKAR_STORAGE_PATH)
    }

    private fun bindViews(v: View) {
        headerTxt = v.findViewById(R.id.headerTxt)
        closeImg = v.findViewById(R.id.closeImg)
        searchLayout = v.findViewById(R.id.searchLayout)
        listRV = v.findViewById(R.id.listRV)
        progress = v.findViewById(R.id.progress)
    }

    override fun onFetchDataProgress() {
        progress?.setVisibility(View.VISIBLE)
    }

    override fun onFetchDataError() {
        progress?.visibility = View.GONE
    }

    /**
     * Stores the fetched categories and builds a new adapter and layout manager over them,
     * replacing any earlier ones, then hides the spinner.
     */
    override fun onFetchDataComplete(data: ArrayList<AzkarCategory>?, page: Int) {
        azkarCategories = data
        textAdapter = TextAdapter(getDialog(), azkarCategories, this.type, ctx)
        val llm = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
        listRV?.setLayoutManager(llm)
        listRV?.setAdapter(textAdapter)
        progress?.visibility = View.GONE
    }

    companion object {
        const val TAG_TEXT_CHOICES_LIST = "TextChoicesFragment"
        @JvmStatic
        fun newInstance(type: String?): TextChoicesFragment {
            val args = Bundle()
            args.putString("type", type)
            val fragment = TextChoicesFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
