/*
 * Shows a searchable list of languages, either as a full-screen dialog or embedded in the settings
 * screen. onCreateView inflates the list layout, binds the views, sets the header and starts a
 * fetch through ListController, passing this fragment as its FetchDataListener. ListController
 * reports back through the three onFetchData callbacks. These toggle the progress bar and, on
 * success, fill the languages list, install a TextAdapter and wire the search box to the adapter's
 * filter. The host activity kept in ctx decides how the close button leaves the screen.
 */
package com.pellelix.islamic.fragments.dialog

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.MainActivity
import com.pellelix.islamic.activities.SettingActivity
import com.pellelix.islamic.adapters.TextAdapter
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.controller.FetchDataListener
import com.pellelix.islamic.controller.ListController
import com.pellelix.islamic.models.Language
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.StringUtils

class LanguagesFragment : DialogFragment(), FetchDataListener<Language> {

    /**
     * Host activity set in onCreate; whether it is a SettingActivity decides how closing works and
     * whether the settings toolbar is hidden.
     */
    private var ctx: BaseActivity? = null
    private var progress: ProgressBar? = null
    /**
     * Backing list handed to the adapter; reset to empty before each fetch and appended to when
     * data arrives.
     */
    private var languages: ArrayList<Language>? = null
    private var languagesRV: RecyclerView? = null
    private var headerTV: TextView? = null
    private var filterIcon: ImageView? = null
    private var textAdapter: TextAdapter? = null
    private var closeImg: ImageView? = null
    /**
     * Latest text from the search box, replaced on every keystroke.
     */
    private var search: String? = null
    private var searchET: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NORMAL,
            R.style.AppTheme_NoActionBar
        )
        // Hosted either by the main screen or by the settings screen
        ctx = try {
            // A host that is not a MainActivity makes this cast throw ClassCastException, so the
            // SettingActivity cast is tried next; a host of neither type makes that second cast
            // throw as well.
            activity as MainActivity?
        } catch (e: ClassCastException) {
            activity as SettingActivity?

        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.content_list, container, false)
        try {
            // Embedded in the settings screen there is no dialog: requireDialog throws
            // IllegalStateException and the settings toolbar is hidden.
            requireDialog().window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        } catch (e:IllegalStateException){
            (ctx as SettingActivity).hideToolbar()
        }
        // Views must be bound before initViews, because it writes to headerTV and searchET and
        // starts the fetch whose callbacks use the other views.
        bindViews(view)
        initViews()
        handelListener()
        return view
    }

    //listeners
    private fun handelListener() {
        closeImg?.setOnClickListener {
            // Embedded in settings there is no dialog to dismiss, so leaving goes through the
            // activity's back handling instead.
            if (ctx is SettingActivity)
                ctx?.onBackPressed()
            else
                dialog?.dismiss()

        }
    }

    //init view
    private fun initViews() {
        filterIcon?.visibility = View.GONE
        headerTV?.text = StringUtils.getString(requireContext(), "choose_lang")
        // Gives the keyboard a Done action, since the box is only used for filtering.
        searchET?.imeOptions = EditorInfo.IME_ACTION_DONE;
        getLanguages()
    }


    //get Languages
    private fun getLanguages() {
        // Starting from a fresh list means onFetchDataComplete appends only the newly fetched
        // languages.
        languages = ArrayList()
        val controller = ListController(this)
        // The anonymous TypeToken keeps the generic List<Language> type at runtime for Gson
        // parsing; results come back through this fragment's onFetchData callbacks.
        controller.fetch(
            requireActivity(),
            object : TypeToken<List<Language>>() {}.type,
            APIClient.getClient().getLanguages(),
            DownloadUtils.TRANSLATION_STORAGE_PATH
        )


    }


    //bind views
    private fun bindViews(view: View) {
        languagesRV = view.findViewById(R.id.rvList)
        progress = view.findViewById(R.id.progress)
        filterIcon = view.findViewById(R.id.filterIcon)
        headerTV = view.findViewById(R.id.headerTV)
        closeImg = view.findViewById(R.id.closeImg)
        searchET = view.findViewById(R.id.searchET)
    }

    override fun onFetchDataProgress() {
        progress?.visibility = View.VISIBLE
    }

    /**
     * On error only the spinner is hidden, leaving the list empty with no adapter attached.
     */
    override fun onFetchDataError() {
        progress?.visibility = View.GONE
    }

    override fun onFetchDataComplete(data: java.util.ArrayList<Language>?, page: Int) {
        progress?.visibility = View.GONE
        // A null result hides the spinner but installs no adapter and no search listener.
        if (data != null) {
            languages?.addAll(data)
            textAdapter = TextAdapter(languages, ctx, false)
            val mLayoutManager: RecyclerView.LayoutManager =
                LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)

            languagesRV?.layoutManager = mLayoutManager  // set LayoutManager to RecyclerView

            languagesRV?.adapter = textAdapter
            searchET?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(mEdit: Editable) {

                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    search = s.toString()
                    // Non-empty text filters the adapter by that text, and an emptied box passes
                    // "" instead; for example, typing "ar" filters by "ar", and deleting both
                    // letters calls filter("").
                    if (!TextUtils.isEmpty(search) && languages != null) {
                        textAdapter?.filter?.filter(search)
                    } else {
                        textAdapter?.filter?.filter("")

                    }
                }
            })
        }


    }


    companion object {
        /**
         * JvmField exposes the tag as a plain static field to Java callers instead of through a
         * getter.
         */
        @JvmField
        var TAG_LANGUAGES = "language"
    }
}
