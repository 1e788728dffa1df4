/*
 * Builds the copy submenu of the Quran page screen and copies either the current page or the
 * current ayah to the clipboard. The constructor binds the views, sets their localized labels and
 * then attaches listeners, in that order, because the listeners dereference the bound views with
 * !!. The toggle image flips copyMenuVisible and fades the menu in or out through the activity.
 * Both copy actions read the current user's saved ayah on the Arabic path or the activity's
 * currentTranslations otherwise, pass the text to Tools.copyText, then close this menu and the
 * activity's menu.
 */
package com.pellelix.islamic.helpers.quran_pages.menu

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.models.Ayah
import com.pellelix.islamic.models.Translation
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.models.User
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The user passed in is replaced by a fresh PrefUtils.getCurrentUser read at each page copy and at
 * each Arabic ayah copy, so copies follow the ayah saved most recently.
 */
class CopyMenuItem(
    private val ctx: BaseActivity,
    private var user: User?
) {
    /**
     * In this class it is set true in showCopyMenu and false in closeCopyMenu, and the image click
     * reads it to decide which of the two to call.
     */
    var copyMenuVisible = false
    private var copyImg: ImageView? = null
    private var copyMenu: LinearLayout? = null
    private var copyAyahLayout: FrameLayout? = null
    private var copyPageLayout: FrameLayout? = null

    init {
        bindViews()
        initViews()
        handelListener()
    }

    private fun initViews() {
        val copyAyahTV = ctx.findViewById<TextView>(R.id.copyAyahTV)
        val copyPageTV = ctx.findViewById<TextView>(R.id.copyPageTV)

        copyAyahTV.text = StringUtils.getString(ctx, "copy_ayah")
        copyPageTV.text = StringUtils.getString(ctx, "copy_page")
    }

    @Suppress("DEPRECATION")
    private fun bindViews() {
        copyImg = ctx.findViewById(R.id.copyImg)
        copyMenu = ctx.findViewById(R.id.copyMenu)
        copyAyahLayout = ctx.findViewById(R.id.copyAyahLayout)
        copyPageLayout = ctx.findViewById(R.id.copyPageLayout)
    }

    private fun handelListener() {

        copyImg!!.setOnClickListener {
            if (copyMenuVisible) {
                closeCopyMenu(true)
            } else {
                showCopyMenu()
            }
        }

        // Obtained once when listeners are attached; the page listener opens it and closes it
        // around its reads on the background thread.
        val databaseAccess = DatabaseAccess.getInstance(ctx, null)

        copyPageLayout!!.setOnClickListener {

            user = PrefUtils.getCurrentUser(ctx)

            // Page text is built on a background thread and copied on the main thread
            Observable.fromCallable {


                var pageText = ""
                var pageSuras = ""

                val suraNames = StringUtils.getStringArray(ctx, "sura_names")

                // Arabic path: the page is rebuilt from the database using the saved ayah's
                // pageNum, and each ayah is appended as "text (number) " on one running line.
                if (ctx.language == "ar") {
                    val ayah: Ayah? = user!!.ayah

                    databaseAccess.open()

                    val ayahList = databaseAccess.getAyah(
                        ayah!!.ayahHelper!!,
                        0,
                        0,
                        ayah.pageNum,
                        0,
                        ""
                    )

                    // Sura numbers present on that page, used below to build the sura line.
                    val pageSurasList = databaseAccess.getPageSuras(ayah.pageNum)

                    databaseAccess.close()

                    for (thisAyah: Ayah in ayahList) {
                        pageText += "${thisAyah.text} (${thisAyah.ayahNum}) "
                    }


                    databaseAccess.close()

                    pageSuras = (StringUtils.getString(ctx, "sura_") + " ")

                    for (suraNumber: Int in pageSurasList) {

                        // Sura numbers are 1-based while the array is 0-based, so sura 2 reads
                        // suraNames[1].
                        val sura: String = suraNames[suraNumber - 1]
                        pageSuras += " $sura"
                    }

                } else {

                    // Other languages: the page text comes from the translations already loaded in
                    // the activity, and the sura list keeps each distinct sura number in
                    // first-seen order.
                    val suraNumbers: MutableList<Int> = ArrayList();

                    val translations: MutableList<Translation> = ctx.currentTranslations

                    val count: Int = translations.size

                    for (i in 0 until count) {

                        val translation: Translation = translations[i]

                        // Each entry adds two lines, the original text and then the translated
                        // text, both tagged with the ayah number, for example "... (5)\n...
                        // (5)\n".
                        pageText += "${translation.originalText} (${translation.ayaNumber})\n"

                        pageText += "${translation.result} (${translation.ayaNumber})\n"

                        // Both branches add a number only once, so sura numbers 2, 2, 3 become the
                        // list [2, 3].
                        if (i == 0) {

                            suraNumbers.add(translation.suraNumber)

                        } else {

                            if (!suraNumbers.contains(translation.suraNumber)) {
                                suraNumbers.add(translation.suraNumber)
                            }
                        }
                    }


                    pageSuras = (StringUtils.getString(ctx, "sura_") + " ")

                    for (suraNumber: Int in suraNumbers) {

                        val sura: String = suraNames[suraNumber - 1]
                        pageSuras += " $sura"
                    }
                }


                // Joins the text and the sura line on two lines; trimIndent drops the blank first
                // and last lines of the raw string.
                return@fromCallable """
                $pageText
                $pageSuras
                """.trimIndent()
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { pageText: String ->

                    Tools.copyText(pageText, StringUtils.getString(ctx, "the_page"), ctx)

                    // Runs on the main thread after the copy, closing both this submenu and the
                    // activity's menu with animation.
                    closeCopyMenu(true)
                    ctx.closeMoshufMenu()
                }
        }


        // Copies a single ayah synchronously on the main thread, with the localized sura label and
        // name appended as the last line.
        copyAyahLayout!!.setOnClickListener {

            var ayahText = ""
            var ayahSura = ""

            if (ctx.language == "ar") {
                user = PrefUtils.getCurrentUser(ctx)
                val ayah: Ayah = user!!.ayah!!
                ayahText = ayah.text + " (" + ayah.ayahNum + ") \n"
                ayahSura = StringUtils.getStringArray(ctx, "sura_names")[ayah.suraNum - 1]

            } else {

                var currentTranslation = Translation()

                // There is no break: if several translations are selected the last one wins, and
                // if none is selected the empty Translation() created above is used.
                for (i in ctx.currentTranslations.indices) {

                    if (ctx.currentTranslations[i].isSelected) {

                        currentTranslation = ctx.currentTranslations[i]
                    }
                }

                ayahText = currentTranslation.originalText + " (" + currentTranslation.ayaNumber + ")\n"
                ayahText += currentTranslation.result + " (" + currentTranslation.ayaNumber + ")\n"
                ayahSura = StringUtils.getStringArray(ctx, "sura_names")[currentTranslation.suraNumber - 1]
            }


            // On the Arabic path the result is, for example, "... (3) \n" followed by the sura_
            // label, a space and the sura name.
            ayahText += "${StringUtils.getString(ctx, "sura_")} $ayahSura"

            Tools.copyText(ayahText, StringUtils.getString(ctx, "the_ayah"), ctx)

            closeCopyMenu(true)
            ctx.closeMoshufMenu()
        }


    }

    /**
     * The flag is cleared first in both branches. With anim false, copyMenu must already be bound,
     * since !! throws on null, while the animated branch skips a null menu.
     */
    fun closeCopyMenu(anim: Boolean) {
        copyMenuVisible = false
        if (anim) {
            copyMenu?.let { ctx.fadeOutAnimation(it) }
        } else {
            copyMenu!!.visibility = View.INVISIBLE
        }
    }


    /**
     * Calls the activity's closeMoshufMenuItems with 2 first, then sets the flag and fades the
     * menu in.
     */
    private fun showCopyMenu() {
        ctx.closeMoshufMenuItems(2)
        copyMenuVisible = true
        copyMenu?.let { ctx.fadeInAnimation(it) }
    }

}
