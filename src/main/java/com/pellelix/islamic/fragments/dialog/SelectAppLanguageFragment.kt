/*
 * Lets the user pick the app language from a list fetched from the API, in a full-screen dialog
 * over either SettingActivity or SplashActivity. Inflation binds the views, sets the header and
 * starts a ListController fetch. The fetch reports back through the FetchDataListener callbacks,
 * which toggle the progress bar and, on success, fill a TextAdapter and hook the search field to
 * its filter. The host type decides the behaviour: from settings the toolbar is hidden and close
 * goes back, while from the splash screen close dismisses the dialog and the dismissal continues
 * into goMain(true).
 */
package com.pellelix.islamic.fragments.dialog

import android.content.DialogInterface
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
import com.pellelix.islamic.activities.SettingActivity
import com.pellelix.islamic.activities.SplashActivity
import com.pellelix.islamic.adapters.TextAdapter
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.controller.FetchDataListener
import com.pellelix.islamic.controller.ListController
import com.pellelix.islamic.models.Language
import com.pellelix.islamic.utils.StringUtils

class SelectAppLanguageFragment : DialogFragment(), FetchDataListener<Language> {

    /**
     * Host activity, either SettingActivity or SplashActivity, depending on the cast that succeeds
     * in onCreate.
     */
    private var ctx: BaseActivity? = null
    private var languagesRV: RecyclerView? = null
    private var progress: ProgressBar? = null
    /**
     * Backing list handed to the adapter; it is reset to empty on each fetch and then filled with
     * the fetched languages.
     */
    private var languages: ArrayList<Language>? = null
    private var textAdapter: TextAdapter? = null
    private var filterIcon: ImageView? = null
    private var headerTV: TextView? = null
    private var closeImg: ImageView? = null
    private var searchET: EditText? = null
    private var search: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the host is a SplashActivity, the cast throws before setStyle runs, so only the
        // settings host gets the no-action-bar style.
        try {
            ctx = activity as SettingActivity?
            setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar)
        } catch (e: ClassCastException) {
            ctx = activity as SplashActivity?
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Only a SplashActivity host moves on to the main screen after the dialog closes; for any
        // other host the cast fails and ctx is just reassigned.
        try {
            (ctx as SplashActivity).goMain(true)
        } catch (e: ClassCastException) {
            ctx = activity as BaseActivity?
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view: View = inflater.inflate(R.layout.content_list, container, false)

        try {
            // Keeps the soft keyboard hidden when the dialog window appears; if this throws
            // IllegalStateException, the host is treated as SettingActivity and its toolbar is
            // hidden instead.
            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        } catch (e: IllegalStateException) {
            (ctx as SettingActivity).hideToolbar()
        }

        bindViews(view)
        initViews()
        handelListener()
        return view
    }

    private fun handelListener() {
        closeImg?.setOnClickListener{
            // From settings the close icon acts as the back button; from the splash screen it
            // dismisses the dialog, which then runs onDismiss.
            if(ctx is SettingActivity){
                ctx?.onBackPressed()
            } else {
                this.dialog?.dismiss()
            }
        }
    }

    companion object {
        @JvmField
        var TAG_APP_LANGUAGES: String = "app_language"
    }

    private fun initViews() {
        filterIcon?.visibility = View.GONE
        headerTV?.text = StringUtils.getString(requireContext(), "choose_lang")
        searchET?.imeOptions = EditorInfo.IME_ACTION_DONE
        getLanguages()
    }

    private fun getLanguages() {
        languages = ArrayList()
        val controller = ListController<Language>(this)
        // The anonymous TypeToken subclass gives ListController the full generic list type, which
        // a plain class object cannot carry; results arrive in onFetchDataComplete.
        val typeToken = object : TypeToken<List<Language?>?>() {}.type
        controller.fetch(requireActivity(), typeToken, APIClient.getClient().getAppLanguages(), "")
    }

    private fun bindViews(view: View) {
        languagesRV = view.findViewById(R.id.listRV)
        progress = view.findViewById(R.id.progress)
        filterIcon = view.findViewById(R.id.filterIcon)
        headerTV = view.findViewById(R.id.headerTV)
        if(ctx is SettingActivity)
            (ctx as SettingActivity).hideToolbar()
        closeImg = view.findViewById(R.id.closeImg)
        searchET = view.findViewById(R.id.searchET)
    }

    override fun onFetchDataProgress() {
        progress?.visibility = View.VISIBLE
    }

    override fun onFetchDataError() {
        progress?.visibility = View.GONE
    }

    override fun onFetchDataComplete(data: ArrayList<Language>?, page: Int) {
        progress?.visibility = View.GONE
        // A null result leaves the list empty, with the progress bar already hidden.
        if (data == null) return
        // Arabic is always offered first, with id -1
        data.add(0, Language(-1, "العربية", ""))
        languages?.addAll(data)
        // The adapter is rebuilt from the full list each time a fetch completes.
        textAdapter = TextAdapter(languages, ctx, true)
        val linearLayoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
        languagesRV?.setLayoutManager(linearLayoutManager)
        languagesRV?.adapter = textAdapter
        searchET?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(mEdit: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
                search = s.toString()
                // Each keystroke refilters the adapter. For example, typing "En" filters with
                // "En", and deleting back to nothing filters with an empty string instead.
                if(!TextUtils.isEmpty(search) && languages != null) {
                    textAdapter?.filter?.filter(search)
                } else {
                    textAdapter?.filter?.filter("")
                }
            }
        })
    }
}
