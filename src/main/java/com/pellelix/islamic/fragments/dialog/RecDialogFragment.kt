/*
 * Recitation list dialog built on RecBaseDialogFragment. onCreate reads the optional "rec_type"
 * argument. onCreateView inflates the list layout, binds views and calls getRecitations with ui 2
 * and that type before wiring the search box and close button. When the host is a SettingActivity,
 * its toolbar is hidden and the close button goes back through the activity instead of dismissing
 * the dialog.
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.SettingActivity
import com.pellelix.islamic.utils.StringUtils

class RecDialogFragment : RecBaseDialogFragment() {
    private var searchET: EditText? = null
    private var filterIcon: ImageView? = null
    private var headerTxt: TextView? = null
    private var search: String? = null
    private var recType: Int = 0
    private var closeImg: ImageView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default of 1 is kept when the key is absent. When arguments itself is null, the !!
        // throws and the caught exception leaves it at 1 as well.
        var type = 1
        try {
            if (arguments?.containsKey("rec_type")!!) {
                type = arguments?.getInt("rec_type")!!
            }
        } catch (e: NullPointerException) {
        }
        recType = type
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.content_list, container, false)
        try {
            // The ?. calls skip this when the fragment has no dialog or window.
            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        } catch (e: IllegalStateException) {
        }
        // initViews runs before handelListener, so getRecitations has created recitationsAdapter
        // before the text watcher can dereference it with !!.
        bindViews(view)
        initViews()
        handelListener()
        return view
    }

    private fun handelListener() {
        searchET!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // The full current text goes to the adapter filter, or "" once the box is empty.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                search = s.toString()
                if (!TextUtils.isEmpty(search) && recitations != null) {
                    recitationsAdapter!!.filter.filter(search)
                } else {
                    recitationsAdapter!!.filter.filter("")
                }
            }

            override fun afterTextChanged(mEdit: Editable) {}
        })
        closeImg?.setOnClickListener {
            if (ctx is SettingActivity) {
                ctx?.onBackPressed()
            } else {
                dialog?.dismiss()
            }
        }
    }

    private fun initViews() {
        // The shared list layout's filter icon is hidden in this dialog.
        filterIcon?.visibility = View.GONE
        headerTxt?.text = StringUtils.getString(requireContext(), "quraa")
        if (ctx is SettingActivity) {
            (ctx as SettingActivity).hideToolbar()
        }
        // ui 2 and recType go to the base getRecitations. A recType of 3 picks the teacher
        // endpoint; anything else, including the default 1, picks the general one.
        getRecitations(2, recType, null)
    }

    private fun bindViews(view: View) {
        recitationsRV = view.findViewById(R.id.rv)
        progress = view.findViewById(R.id.progress)
        filterIcon = view.findViewById(R.id.filterIcon)
        searchET = view.findViewById(R.id.searchET)
        headerTxt = view.findViewById(R.id.textHead)
        closeImg = view.findViewById(R.id.closeimg)
    }

    companion object {
        @JvmField
        var TAG_RECITATIONS = "RecDialogFragment"
    }
}
