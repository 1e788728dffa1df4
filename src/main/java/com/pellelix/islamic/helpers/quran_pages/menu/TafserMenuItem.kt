/*
 * Runs the tafser menu of QuranPagesActivity, using views it looks up from that activity. The menu
 * icon opens and closes the menu with fade animations, and tafserMenuVisible tracks its state. The
 * ayah and page entries both open a TafserDialogFragment and differ only in the type they pass.
 */
package com.pellelix.islamic.helpers.quran_pages.menu

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.pellelix.islamic.R
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.fragments.dialog.TafserDialogFragment
import com.pellelix.islamic.utils.StringUtils

class TafserMenuItem(private val ctx: QuranPagesActivity) {

    /**
     * Records whether the menu is shown. The icon's click reads it to choose between closing and
     * opening.
     */
    @JvmField
    var tafserMenuVisible = false
    private var tafserMenuImg: ImageView? = null
    private var tafserMenu: LinearLayout? = null
    private var tafserAyahLayout: FrameLayout? = null
    private var tafserPageLayout: FrameLayout? = null

    init {
        init()
    }

    /** PRIVATE_METHODS **/
    private fun init() {
        bindViews()
        initViews()
        handelListener()
    }

    private fun initViews() {
        ctx.findViewById<TextView>(R.id.TafserAyahTV).text = StringUtils.getString(ctx, "tafser_ayah")
        ctx.findViewById<TextView>(R.id.tafserPageTV).text = StringUtils.getString(ctx, "tafser_page")
    }

    private fun bindViews() {
        tafserMenuImg = ctx.findViewById(R.id.tafserMenuImg)
        tafserMenu = ctx.findViewById(R.id.tafserMenu)
        tafserAyahLayout = ctx.findViewById(R.id.tafserAyahLayout)
        tafserPageLayout = ctx.findViewById(R.id.tafserPageLayout)
    }

    private fun handelListener() {
        // Each listener is attached only if its view was found, so this setup still works when an
        // id is missing from the layout.
        if (tafserAyahLayout != null) {
            tafserAyahLayout!!.setOnClickListener {
                showTafserAyah("ayah", false)
            }
        }
        if (tafserMenuImg != null) {
            tafserMenuImg!!.setOnClickListener { v: View? ->
                if (tafserMenuVisible) closeTafserMenu(true) else showTafserMenu()
            }
        }
        if (tafserPageLayout != null) {
            tafserPageLayout!!.setOnClickListener {
                showTafserAyah("page", false)
            }
        }
    }

    /**
     * Passes type through ("ayah" or "page" from this class's clicks), fixes content to
     * "tafser_text", and sets popup from showAsPopup. It then shows the dialog under the tag
     * TAG_TAFSER.
     */
    fun showTafserAyah(type: String, showAsPopup: Boolean) {
        val tafserDialogFragment = TafserDialogFragment()
        val args = Bundle()
        args.putString("type", type)
        args.putString("content", "tafser_text")
        args.putString("content", "tafser_text")
        args.putBoolean("popup", showAsPopup)
        tafserDialogFragment.arguments = args
        tafserDialogFragment.show(ctx.supportFragmentManager, TafserDialogFragment.TAG_TAFSER)
    }

    /**
     * The flag is cleared first. The animated path fades the menu out only if it was bound; the
     * other path hides it at once as INVISIBLE.
     */
    fun closeTafserMenu(anim: Boolean) {
        tafserMenuVisible = false
        if (anim) {
            if (tafserMenu != null) ctx.fadeOutAnimation(tafserMenu!!)
        } else tafserMenu!!.visibility = View.INVISIBLE
    }

    /**
     * Calls closeMoshufMenuItems(4) on the activity, marks the menu visible, then fades it in if
     * it was bound.
     */
    private fun showTafserMenu() {
        ctx.closeMoshufMenuItems(4)
        tafserMenuVisible = true
        if (tafserMenu != null) ctx.fadeInAnimation(tafserMenu!!)
    }


}
