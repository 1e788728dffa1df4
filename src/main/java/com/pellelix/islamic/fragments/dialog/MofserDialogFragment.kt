/*
 * Shows a full-screen list of mofsers loaded through MofserController, with this fragment
 * receiving the progress, error and result callbacks. onAttach takes the host activity as the
 * SendMofser receiver. Once data arrives, that receiver and this dialog are handed to
 * MofsersAdapter. Inside a SettingActivity the toolbar is hidden, and closing goes through the
 * activity's back handling instead of dismissing the dialog.
 */
package com.pellelix.islamic.fragments.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.SettingActivity
import com.pellelix.islamic.adapters.MofsersAdapter
import com.pellelix.islamic.controller.FetchDataListener
import com.pellelix.islamic.controller.MofserController
import com.pellelix.islamic.models.Mofser
import com.pellelix.islamic.utils.StringUtils
import java.util.ArrayList

class MofserDialogFragment : DialogFragment(), FetchDataListener<Mofser>{

    private var mofsersAdapter: MofsersAdapter? = null
    private var mofsersRV: RecyclerView? = null
    private var progress: ProgressBar? = null
    private var mofsers: ArrayList<Mofser>? = null
    private var ctx: BaseActivity? = null
    private var headerTV: TextView? = null
    private var closeImg: ImageView? = null
    /**
     * Receiver for the chosen mofser. It stays null when the host activity does not implement
     * SendMofser, and is passed as it is to the adapter.
     */
    private var SM: SendMofser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar)

        ctx = activity as BaseActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view: View = inflater.inflate(R.layout.fragment_mofsers, container, false)

        // Views must be bound first, because initViews and handelListener read the fields that
        // bindViews fills.
        bindViews(view)
        initViews()
        handelListener()
        return view
    }

    private fun handelListener() {
        closeImg?.setOnClickListener {
            // Within SettingActivity the close button goes through the activity's back handling;
            // anywhere else only this dialog is dismissed.
            if (ctx is SettingActivity)
                ctx?.onBackPressed()
            else
                dialog?.dismiss()
        }
    }

    private fun initViews() {
        headerTV?.text = StringUtils.getString(ctx!!,"tafaser")
        // The controller reports back through the FetchDataListener callbacks below, so the list
        // is built in onFetchDataComplete rather than here.
        val controller = MofserController(this)
        controller.fetch(requireActivity())
        if (ctx is SettingActivity)
            (ctx as SettingActivity).hideToolbar()
    }

    private fun bindViews(view: View) {
        mofsersRV = view.findViewById(R.id.mofsersRV)
        progress = view.findViewById(R.id.progress)
        headerTV = view.findViewById(R.id.headerTV)
        closeImg = view.findViewById(R.id.closeImg)
    }

    override fun onFetchDataProgress() {
        progress?.visibility = View.VISIBLE
    }

    override fun onFetchDataError() {
        progress?.visibility = View.GONE
    }

    /**
     * Builds a new adapter and layout manager on each completed fetch; the page argument is not
     * used here.
     */
    override fun onFetchDataComplete(data: ArrayList<Mofser>?, page: Int) {
        progress?.visibility = View.GONE
        mofsers = data
        mofsersAdapter = MofsersAdapter(SM, mofsers!!, ctx!!, dialog)
        val layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
        mofsersRV?.layoutManager = layoutManager
        mofsersRV?.adapter = mofsersAdapter
    }

    companion object {
        @JvmField
        var TAG_MOFSERS = "mofsersDialogFragment"
    }

    interface SendMofser {
        fun sendData(mofser: Mofser?)
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement SendMofser makes this cast throw; the exception is
            // caught, so SM stays null.
            SM = activity as SendMofser?
        } catch (ignore: ClassCastException) {
            // host activity does not receive the chosen mofser
        }
    }
}
