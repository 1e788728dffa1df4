/*
 * Shows a full-screen dialog with intro text and two buttons. One button opens
 * AddConclusionFragment with the string "main" under the "type" argument, and the other starts
 * ConclusionActivity. onCreateView binds the views, sets the intro text, then sets button labels
 * and listeners. That order is needed because each step dereferences fields filled by bindViews.
 */
package com.pellelix.islamic.fragments.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.ConclusionActivity
import com.pellelix.islamic.helpers.TextViewEx
import com.pellelix.islamic.utils.StringUtils

class WerdOptionFragment : DialogFragment() {
    /**
     * Host activity cast in onCreate; supplies the fragment manager and the Intent context.
     */
    private var ctx: BaseActivity? = null

    private var closeImg: ImageView? = null
    private var werdIntoTV: TextViewEx? = null
    private var addConclusionBtn: Button? = null
    private var resumeConclusionBtn: Button? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar)
        ctx = activity as BaseActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_werd, container, false)

        super.onCreate(savedInstanceState)
        bindViews(view)
        initViews()
        handelListener()
        return view
    }

    private fun handelListener() {
        // Button labels are looked up by key at runtime rather than set in the layout.
        addConclusionBtn!!.text = StringUtils.getString(requireContext(), "werd_add")
        resumeConclusionBtn!!.text = StringUtils.getString(requireContext(), "werd_complement")

        closeImg!!.setOnClickListener { dialog!!.dismiss() }

        addConclusionBtn!!.setOnClickListener { v ->
            val addConclusionFragment = AddConclusionFragment()
            val bundle = Bundle()
            bundle.putString("type", "main")
            addConclusionFragment.arguments = bundle
            // Shown on the activity's fragment manager, so it lives beside this dialog and is not
            // removed when this one is dismissed.
            addConclusionFragment.show(ctx!!.supportFragmentManager, "AddConclusionFragment")
        }
        // Starts ConclusionActivity with no extras; this dialog remains open underneath.
        resumeConclusionBtn!!.setOnClickListener { v-> startActivity(Intent(ctx, ConclusionActivity::class.java)) }


    }

    private fun initViews() {
        werdIntoTV!!.setText(StringUtils.getString(ctx!!, "werd_intro"), true)

    }

    private fun bindViews(v: View) {
        closeImg = v.findViewById(R.id.closeIV)
        werdIntoTV = v.findViewById(R.id.werdIntoTV)
        addConclusionBtn = v.findViewById(R.id.addConclusionBtn)
        // The resume button is the view with id startBtn2.
        resumeConclusionBtn = v.findViewById(R.id.startBtn2)

    }

    companion object {
        const val TAG_WERD = "WerdOptionFragment"
    }
}
