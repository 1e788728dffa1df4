/*
 * Looks up the Quran page detail views in the host activity once, when the object is built, and
 * then keeps them updated. initViews writes the current sura, juza, hizb and page to two sets of
 * labels, and changeMark swaps the mark icon and animates its line. The activity's layout must
 * already hold these ids at construction, because a view that is not found stays null and the
 * later !! uses throw.
 */
package com.pellelix.islamic.helpers.quran_pages.ui

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.pellelix.islamic.R
import com.pellelix.islamic.helpers.UpDownAnimation
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.IndicatorStayLayout

class DetailsUI(private val ctx: Activity) {

    var moshufSeekBar: IndicatorSeekBar? = null

    private var suraBtnTV: TextView? = null

    private var juzaBtnTV: TextView? = null

    private var hizbBtnTV: TextView? = null

    private var pageBtnTV: TextView? = null
    var markIV: ImageView? = null
    var markLineIV: ImageView? = null
    var seekDetailsRL: LinearLayout? = null

    /**
     * Each value goes to both the button label and the seek panel label, and the seek label gets a
     * leading space, so page "12" shows as "12" and " 12".
     */
    fun initViews(page: String, hizb: String, juza: String, sura: String) {
        suraBtnTV!!.text = sura
        seekSuraTV!!.text = " "+sura
        juzaBtnTV!!.text = juza
        seekJuzaTV!!.text = " "+juza
        hizbBtnTV!!.text = hizb
        seekHizbTV!!.text =" "+ hizb
        pageBtnTV!!.text = page
        seekPageTV!!.text =" "+ page
    }


    var allSeekLayout: LinearLayout? = null

    var seekBarISL: IndicatorStayLayout? = null


    private var seekSuraTV: TextView? = null

    private var seekJuzaTV: TextView? = null

    private var seekHizbTV: TextView? = null

    private var seekPageTV: TextView? = null
    var pageDirIV: ImageView? = null
    var seekScroll: ScrollView? = null

    // Runs after all property initializers so the bound views are not reset
    init {
        bindViews()
    }

    /**
     * true loads the orange mark and slides the line down, while false loads the white mark and
     * slides the line up, both passing 1000 to UpDownAnimation.
     */
    fun changeMark(mark: Boolean) {

        if (mark) {
            Glide.with(ctx).load(R.drawable.ic_mark_orange).fitCenter().into(markIV!!)
            UpDownAnimation().headerSlideDown(markLineIV, 1000)
        } else {
            Glide.with(ctx).load(R.drawable.ic_mark_white).fitCenter().into(markIV!!)
            UpDownAnimation().headerSlideUp(markLineIV!!, 1000)
        }
    }


    private fun bindViews() {
        moshufSeekBar = ctx.findViewById(R.id.mySeekBar)
        suraBtnTV = ctx.findViewById(R.id.suraBtnTV)
        juzaBtnTV = ctx.findViewById(R.id.juzaBtnTV)
        hizbBtnTV = ctx.findViewById(R.id.hizbBtnTV)
        pageBtnTV = ctx.findViewById(R.id.pageBtnTV)
        seekDetailsRL = ctx.findViewById(R.id.seekDetailsRL)
        allSeekLayout = ctx.findViewById(R.id.allSeekLayout)
        seekBarISL = ctx.findViewById(R.id.seekBarISL)
        seekScroll = ctx.findViewById(R.id.seekScroll)

        seekSuraTV = ctx.findViewById(R.id.seekSuraTV)
        seekJuzaTV = ctx.findViewById(R.id.seekJuzaTV)
        seekHizbTV = ctx.findViewById(R.id.seekHizbTV)
        seekPageTV = ctx.findViewById(R.id.seekPageTV)
        markIV = ctx.findViewById(R.id.markIV)
        markLineIV = ctx.findViewById(R.id.markLineIV)
        pageDirIV = ctx.findViewById(R.id.pageDirIV)
        // The page direction icon is set visible every time this class is built.
        pageDirIV?.visibility = View.VISIBLE
        // The line image is loaded once here, so changeMark only has to animate it.
        Glide.with(ctx).load(R.drawable.ic_mark_line).into(markLineIV!!)

    }

}
