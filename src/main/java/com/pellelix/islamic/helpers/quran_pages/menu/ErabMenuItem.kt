/*
 * Drives the erab submenu of the Quran page screen: a toggle image fades the menu in or out, and
 * two entries open a TafserDialogFragment asking for erab_text content for either the current ayah
 * or the whole page. The constructor binds the views, sets the labels and then attaches listeners,
 * in that order, since the listeners use the bound views with !!.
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

class ErabMenuItem(
    private val ctx: QuranPagesActivity
) {
    var erabMenuVisible = false
    private var erabMenuImg: ImageView? = null
    private var erabMenu: LinearLayout? = null
    private var erabAyahLayout: FrameLayout? = null
    private var erabPageLayout: FrameLayout? = null

    init {
        bindViews()
        initViews()
        handelListener()
    }

    private fun initViews() {
        val erabAyahTV = ctx.findViewById<TextView>(R.id.erabAyahTV)
        val erabPageTV = ctx.findViewById<TextView>(R.id.erabPageTV)

        erabAyahTV.text = StringUtils.getString(ctx, "erab_ayah")
        erabPageTV.text = StringUtils.getString(ctx, "erab_page")

    }

    @Suppress("DEPRECATION")
    private fun bindViews() {
        erabMenuImg = ctx.findViewById(R.id.erabImg)
        erabMenu = ctx.findViewById(R.id.erabMenu)
        erabAyahLayout = ctx.findViewById(R.id.erabAyahLayout)
        erabPageLayout = ctx.findViewById(R.id.erabPageLayout)
    }

    private fun handelListener() {

        // One fragment and one Bundle are created here and shared by both entries. Each click
        // overwrites "type", reassigns the arguments and shows the dialog, so the last click
        // decides between ayah and page.
        val fragment = TafserDialogFragment()
        val bundle = Bundle()


        erabAyahLayout!!.setOnClickListener {

                   bundle.putString("type", "ayah")
                   bundle.putString("content", "erab_text")

                   fragment.arguments = bundle
                   fragment.show(ctx.supportFragmentManager, TafserDialogFragment.TAG_TAFSER)
               }


               erabMenuImg!!.setOnClickListener {
                   if (erabMenuVisible) {
                       closeErabMenu(true)
                   } else {
                       showErabMenu()
                   }
               }


               erabPageLayout!!.setOnClickListener {

                   bundle.putString("type", "page")
                   bundle.putString("content", "erab_text")
                   fragment.arguments = bundle
                   fragment.show(ctx.supportFragmentManager, TafserDialogFragment.TAG_TAFSER)
               }


    }

    /**
     * Clears erabMenuVisible before hiding; the non-animated branch throws if erabMenu was not
     * bound.
     */
    fun closeErabMenu(anim: Boolean) {

        erabMenuVisible = false

        if (anim) {
            erabMenu?.let { ctx.fadeOutAnimation(it) }
        } else {
            erabMenu!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Passes 6 to the activity's closeMoshufMenuItems, then sets the flag and fades the menu in.
     */
    private fun showErabMenu() {
        ctx.closeMoshufMenuItems(6)
        erabMenuVisible = true
        erabMenu?.let { ctx.fadeInAnimation(it) }
    }

}
