/*
 * Runs the share menu of a Quran page screen, using views it looks up from the host activity. The
 * share icon opens and closes the menu with the activity's fade animations, and shareMenuVisible
 * tracks which state it is in. The ayah entry shares text for one ayah. The page entry loads the
 * whole page from DatabaseAccess on an IO thread and shares the text on the main thread. The image
 * entry saves the page view as a PNG and sends it through a FileProvider URI. For any language
 * other than "ar", the image entry is hidden and text comes from the activity's current
 * translations instead of the stored user's ayah.
 */
package com.pellelix.islamic.helpers.quran_pages.menu

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider

import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.models.Translation
import com.pellelix.islamic.models.User
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ShareMenuItem(private val ctx: BaseActivity, private var user: User?)  {

    /**
     * Records whether the menu is shown. The share icon's click reads it to choose between closing
     * and opening, and closeShareMenu and showShareMenu keep it up to date.
     */
    @JvmField
    var shareMenuVisible = false
    /**
     * bindViews fills these references once from the activity layout. A reference stays null if
     * its id is not in that layout.
     */
    private var shareImg: ImageView? = null
    private var shareMenu: LinearLayout? = null
    private var shareAyahLayout: FrameLayout? = null
    private var sharePageLayout: FrameLayout? = null
    private var shareImageLayout: FrameLayout? = null
    private var pageFrameLayout: FrameLayout? = null
    private var lastLineView: View? = null

    init {
        init()
    }

    /** PRIVATE_METHODS **/
    private fun init() {
        // bindViews must run first, because initViews and handelListener dereference the views
        // with !!. A missing view throws a NullPointerException during construction.
        bindViews()
        initViews()
        handelListener()
    }

    private fun initViews() {
        // For non-Arabic layouts, the image entry and lastLineView are hidden, and the menu gets a
        // bottom margin of 35 dp converted to pixels. At density 2.0 that is (35 * 2.0).toInt() =
        // 70 px.
        if (ctx.language != "ar") {
            shareImageLayout!!.visibility = View.GONE
            lastLineView!!.visibility = View.GONE

            val d = ctx.resources.displayMetrics.density

            val margin = (35 * d).toInt()
            val layoutParams = shareMenu!!.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(0, 0, 0, margin)
            shareMenu!!.layoutParams = layoutParams
        }

        ctx.findViewById<TextView>(R.id.shareAyahTV).text = StringUtils.getString(ctx, "share_ayah")
        ctx.findViewById<TextView>(R.id.sharePageTV).text = StringUtils.getString(ctx, "share_page")
        ctx.findViewById<TextView>(R.id.shareImageTV).text = StringUtils.getString(ctx, "share_iamge")
    }

    private fun bindViews() {
        shareImg = ctx.findViewById(R.id.shareImg)
        shareMenu = ctx.findViewById(R.id.shareMenu)
        shareAyahLayout = ctx.findViewById(R.id.shareAyahLayout)
        sharePageLayout = ctx.findViewById(R.id.sharePageLayout)
        shareImageLayout = ctx.findViewById(R.id.shareImageLayout)
        pageFrameLayout = ctx.findViewById(R.id.pageFrameLayout)
        lastLineView = ctx.findViewById(R.id.lastLineView)
    }

    private fun handelListener() {
        shareImg!!.setOnClickListener {
            if (shareMenuVisible) {
                closeShareMenu(true)
            } else {
                showShareMenu()
            }
        }

        shareAyahLayout!!.setOnClickListener {
            val text: String
            val sura: String
            // Sura numbers start at 1 but the names array starts at 0, hence the - 1. Sura 2 maps
            // to suraNames[1].
            val suraNames: Array<String> = StringUtils.getStringArray(ctx, "sura_names")
            if (ctx.language == "ar") {
                // user is reloaded from preferences on each click, so the ayah shared is the one
                // stored at that moment. Its text is followed by the number in parentheses, so
                // ayahNum 5 gives "text (5) \n".
                user = PrefUtils.getCurrentUser(ctx)
                val ayah = user!!.ayah!!

                text = ayah.text + " (" + ayah.ayahNum + ") \n"
                sura = suraNames[ayah.suraNum - 1]
            } else {
                // The loop keeps overwriting, so the last selected translation wins. If none is
                // selected, the newly built Translation() is used as is.
                var translation: Translation? = Translation()
                for (i in ctx.currentTranslations!!.indices) {
                    if (ctx.currentTranslations!![i]!!.isSelected) {
                        translation = ctx.currentTranslations!![i]
                    }
                }

                // Shares the original text and the translated result on separate lines, each
                // tagged with the ayah number.
                text = translation!!.originalText + " (" + translation.ayaNumber + ")\n" + translation.result + " (" + translation.ayaNumber + ")\n"
                sura = suraNames[translation.suraNumber - 1]
            }

            val finalText = text + StringUtils.getString(ctx, "sura_") + " " + sura

            Tools.shareText(finalText, ctx)
            // After the text is handed to Tools.shareText, this menu is closed with animation and
            // the activity's Moshuf menu is closed as well.
            closeShareMenu(true)
            ctx.closeMoshufMenu()
        }

        // The database handle is fetched once, when the listeners are set up, and every page-share
        // click reuses it.
        val instance = DatabaseAccess.getInstance(ctx, null)
        sharePageLayout!!.setOnClickListener {
            // user is reloaded on the main thread before the background work starts, and the
            // callable reads it later.
            user = PrefUtils.getCurrentUser(ctx)
            // The callable runs on Schedulers.io(), so the database queries stay off the main
            // thread. The result arrives on the main thread, where sharing starts an activity and
            // the menus are closed.
            Observable.fromCallable {
                val suraNames: Array<String> = StringUtils.getStringArray(ctx, "sura_names")
                var text = ""
                var sura = ""
                if (ctx.language == "ar") {
                    val ayah = user!!.ayah!!
                    instance.open()
                    val list = instance.getAyah(ayah.ayahHelper!!, 0, 0, ayah.pageNum, 0, "")
                    val suraList = instance.getPageSuras(ayah.pageNum)
                    instance.close()
                    for (i in list.indices) {
                        text += list[i].text.toString() + " (" + list[i].ayahNum + ") "
                    }
                    instance.close()
                    sura = StringUtils.getString(ctx, "sura_") + " "
                    // Each sura on the page adds a space plus its name after the label. Suras 2
                    // and 3 give the label, a space, then " name2 name3".
                    for (i in suraList.indices) {
                        sura += " "+suraNames[suraList[i] - 1]
                    }
                } else {
                    val suras = ArrayList<Int>()
                    for (i in ctx.currentTranslations!!.indices) {
                        val item = ctx.currentTranslations!![i]
                        text += item!!.originalText + " (" + item.ayaNumber + ")" + "\n"
                        text += item.result + " (" + item.ayaNumber + ")" + "\n"

                        // Collects each distinct sura number in the order first seen. Translations
                        // from suras 2, 2, 3 give [2, 3].
                        if (i == 0) {
                            suras.add(item.suraNumber)
                        } else {
                            if (!suras.contains(item.suraNumber)) {
                                suras.add(item.suraNumber)
                            }
                        }
                    }
                    sura = StringUtils.getString(ctx, "sura_") + " "
                    for (i in suras.indices) {
                        sura += " " + suraNames[suras[i] - 1]
                    }
                }
                """
                $text
                $sura
                """.trimIndent()
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe { text ->
                Tools.shareText(text, ctx)
                closeShareMenu(true)
                ctx.closeMoshufMenu()
            }
        }
        shareImageLayout!!.setOnClickListener {
            shareImage(pageFrameLayout)
        }
    }

    /**
     * The flag is cleared before the view is touched. With anim, the menu fades out only if it was
     * bound; otherwise it becomes INVISIBLE at once and keeps its layout space.
     */
    fun closeShareMenu(anim: Boolean) {
        shareMenuVisible = false
        if (anim) {
            if (shareMenu != null)
                ctx.fadeOutAnimation(shareMenu!!)
        } else
            shareMenu!!.visibility = View.INVISIBLE
    }

    /**
     * Calls closeMoshufMenuItems(3) on the activity before fading the menu in. Page highlighting
     * is cleared only when the activity's current_activity is "QuranPagesActivity".
     */
    private fun showShareMenu() {
        ctx.closeMoshufMenuItems(3)
        shareMenuVisible = true
        if (shareMenu != null)
            ctx.fadeInAnimation(shareMenu!!)
        if (ctx.current_activity == "QuranPagesActivity")
            ctx.clearHighLight()
    }

    /**
     * Captures the given view from its drawing cache and writes it to to-share.png in the app's
     * external Pictures directory, replacing any earlier share, then sends it with ACTION_SEND.
     * Highlighting is cleared before the cache is built, so the capture is taken without it.
     */
    fun shareImage(view: FrameLayout?) {
        ctx.clearHighLight()
        view!!.isDrawingCacheEnabled = true
        view.buildDrawingCache()
        val bm = view.drawingCache
        var uri: Uri? = null
        try {
            val file =
                File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "to-share.png")
            val fOut = FileOutputStream(file)
            // PNG is lossless, so Bitmap.compress ignores the quality value 90.
            bm.compress(Bitmap.CompressFormat.PNG, 90, fOut)
            fOut.close()
            // The authority string must match the FileProvider authority declared for the app, or
            // getUriForFile fails.
            uri = FileProvider.getUriForFile(
                ctx,
                "com.pellelix.islamic.provider",
                file
            )
        } catch (e: IOException) {
            // Without the image there is nothing to share.
            return
        }

        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // Gives the receiving app read access to the content URI, which it could not open
        // otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = "image/png"
        ctx.startActivity(intent)
    }


}
