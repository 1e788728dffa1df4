/*
 * Shows a full-screen dialog with two images and a button that opens a picker of reciters anchored
 * to the bottom of the screen. It builds on RecBaseDialogFragment: initViews points the inherited
 * recitationsRV and progress fields at views inside the picker and calls getRecitations. The
 * onFetchDataComplete override then narrows the inherited recitations list to category 3.
 * onCreateView binds, configures and wires the views in that order, because the picker and its
 * cancel button exist only after initViews.
 */
package com.pellelix.islamic.fragments.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.pellelix.islamic.R
import com.pellelix.islamic.models.Recitation
import com.pellelix.islamic.utils.StringUtils

class TeacherDialogFragment() : RecBaseDialogFragment() {
    private var moalemImg: ImageView? = null
    private var moalemTxtImg: ImageView? = null
    private var chooseShiekhBtn: Button? = null
    private var closeImg: ImageView? = null
    /**
     * Picker dialog created in initViews. The choose button shows it and its cancel button
     * dismisses it, separately from this fragment's own dialog.
     */
    private var recDialog: Dialog? = null
    private var cancelDialogBtn: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view: View = inflater.inflate(R.layout.fragment_start, container, false)

        bindViews(view)
        initViews()
        handelListener()
        // This must follow initViews, where cancelDialogBtn is looked up in the picker's layout;
        // before that it is null and the ?. call skips setting the text.
        cancelDialogBtn?.setText(StringUtils.getString(requireContext(), "cancel"))

        return view
    }


    private fun handelListener() {
        // The close icon dismisses this fragment's whole dialog, while cancel hides only the
        // picker.
        chooseShiekhBtn?.setOnClickListener { recDialog?.show() }
        closeImg?.setOnClickListener { dialog?.dismiss() }
        cancelDialogBtn?.setOnClickListener { recDialog?.dismiss() }

    }

    private fun initViews() {
        dialog?.window?.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        chooseShiekhBtn?.setText(StringUtils.getString(requireContext(), "choose_reciter"))

        val options: RequestOptions = RequestOptions()
        options.centerInside()
        Glide.with(ctx!!)
            .load(R.drawable.moalem)
            .apply(options)
            .into(moalemTxtImg!!)

        Glide.with(ctx!!)
            .load(R.drawable.child)
            .apply(options)
            .into(moalemImg!!)

        // Sets the picker up as a dialog with no title, full width, height fitted to its content
        // and a transparent background, pinned to the bottom of the screen.
        recDialog = Dialog(ctx!!)
        recDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        recDialog?.setContentView(R.layout.dialog_choose_shiekh)
        recDialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        recDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        recDialog?.window?.setGravity(Gravity.BOTTOM)
        cancelDialogBtn = recDialog?.findViewById(R.id.cancelBtn)
        // Assigns the inherited list and progress fields from the picker's layout, so they refer
        // to views inside recDialog, not to this fragment's layout.
        recitationsRV = recDialog?.findViewById(R.id.recitationsRV)
        progress = recDialog?.findViewById(R.id.progress)
        recDialog?.findViewById<TextView>(R.id.shiekhListTV)?.setText(StringUtils.getString(requireContext(), "shiekh_list"))

        // Loading starts while the views are being built, before the picker is ever shown.
        getRecitations(1, 3, recDialog)
    }


    private fun bindViews(view: View) {
        chooseShiekhBtn = view.findViewById(R.id.startBtn)
        closeImg = view.findViewById(R.id.closeImg)
        moalemTxtImg = view.findViewById(R.id.TxtImg)
        moalemImg = view.findViewById(R.id.iconImg)

    }

    /**
     * Runs the base handling first, then prunes the inherited recitations list so only entries
     * with categoryId 3 remain. For example, categories [3, 1, 3] become [3, 3]. A null list is
     * left untouched.
     */
    override fun onFetchDataComplete(recitors: ArrayList<Recitation>?, page: Int) {
        super.onFetchDataComplete(recitors, page)
        if (this.recitations != null) {
            // Keep only recitations of category 3; iterate backwards so removals don't shift unvisited items
            for (i in this.recitations!!.size - 1 downTo 0) {
                if (this.recitations!![i].categoryId != 3) {
                    this.recitations!!.removeAt(i)
                }
            }
            // The adapter is told the whole data set changed, since any number of positions may
            // have been removed.
            recitationsAdapter?.notifyDataSetChanged()
        }

    }



    companion object {
        @JvmField
        var TAG_MOSHUF_TEACHER = "TeacherDialogFragment"
    }


}
