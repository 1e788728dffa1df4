/*
 * Shows ayah search results in a dialog's list and moves the reading screen to the ayah the user
 * taps. ayahs and translations are parallel lists read by the same position, so they must be grown
 * together. Each row shows the ayah text in the Uthmanic font, its number in Arabic digits, its
 * sura name, and the translation only when the language is "en". A tap saves the ayah as the
 * current user's ayah, turns the active pager or scrolls a Tahajud screen, posts two theme events,
 * restarts ayah audio if it was playing, and then closes the dialog.
 */
package com.pellelix.islamic.adapters

import android.app.Dialog
import android.graphics.Typeface
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.TahajudActivity
import com.pellelix.islamic.activities.TahajudImagesAct
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.activities.quran_pages.QuranTransPagesActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.events.ThemeEvents
import com.pellelix.islamic.models.Ayah
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools

import org.greenrobot.eventbus.EventBus

class SearchResultAdapter : RecyclerView.Adapter<SearchResultAdapter.SearchResultHolder> {
    private var key: ArrayList<String>? = null
    private lateinit var dialog: Dialog
    private lateinit var ctx: BaseActivity
    private var translations: ArrayList<String>? = null
    private lateinit var ayahs: ArrayList<Ayah>
    private lateinit var face: Typeface

    constructor(translations: ArrayList<String>?, dialog: Dialog, ctx: BaseActivity, ayahs: ArrayList<Ayah>, key: ArrayList<String>?) {
        this.ayahs = ayahs
        this.ctx = ctx
        if (key != null)
            this.key = key
        this.dialog = dialog
        this.translations = translations
        // The font is loaded once per adapter, not on every bind.
        this.face = Typeface.createFromAsset(ctx.assets, "Fonts/UthmanicHafs1B Ver13.ttf")
    }

    /**
     * This constructor leaves translations null.
     */
    constructor(dialog: Dialog, ctx: BaseActivity, ayahs: ArrayList<Ayah>, key: ArrayList<String>?) {
        this.ayahs = ayahs
        this.ctx = ctx
        if (key != null)
            this.key = key
        this.dialog = dialog
        this.face = Typeface.createFromAsset(ctx.assets, "Fonts/UthmanicHafs1B Ver13.ttf")
    }

    /**
     * Rows are appended only when both lists are non-null, so ayahs and translations keep the same
     * length and stay aligned by index.
     */
    fun add(translations: ArrayList<String>?, ayahs: ArrayList<Ayah>?) {
        if (translations != null)
            if (ayahs != null) {
                this.ayahs.addAll(ayahs)
                this.translations!!.addAll(translations)
                notifyDataSetChanged()
            }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_search_result, parent, false)
        return SearchResultHolder(itemView)
    }

    override fun onBindViewHolder(holder: SearchResultHolder, position: Int) {
        val ayah = ayahs[position]
        val text: Spanned
        text = Html.fromHtml(ayah.text)

        holder.ayahTV.text = text
        holder.ayahTV.typeface = face
        // Prepending "" turns the Int into a String, so ayah 12 is passed as "12".
        holder.ayahNumTV.text = Tools.converNumToArabic("" + ayah.ayahNum, false)
        val selectedLanguage = ctx.language

        // suraNum is 1-based and the array is 0-based, so sura 2 reads index 1.
        val suraName = StringUtils.getStringArray(ctx, "sura_names")[ayah.suraNum - 1]
        holder.suraTV.text = "سورة " + suraName

        if (selectedLanguage == "en")
            holder.ayahTranslationTV.text = translations!![position]
        else
            holder.ayahTranslationTV.visibility = View.GONE

        holder.resultsLayout.setOnClickListener {
            val user = PrefUtils.getCurrentUser(ctx)!!
            val oldAyah = user.ayah!!
            // The old page number is read before user.ayah is replaced, so it can be compared with
            // the new ayah's page.
            val oldPageNum = oldAyah.pageNum
            // For "ar", a live static QuranPagesActivity.mPager is what decides that ctx is cast
            // to QuranPagesActivity rather than a night reading screen.
            if (ctx.language == "ar") {
                if (QuranPagesActivity.mPager != null) {
                    val quranPagesActivity = ctx as QuranPagesActivity
                    quranPagesActivity.searchUI!!.isSearch = true
                    user.ayah = ayah
                    PrefUtils.setCurrentUser(user, ctx)
                    // Pager items are 0-based and page numbers are 1-based, so page 3 selects item
                    // 2. The pager is only moved when the page differs.
                    if (oldPageNum != ayah.pageNum)
                        QuranPagesActivity.mPager!!.currentItem = ayah.pageNum - 1

                    // Post theme event type 5, then type 4
                    val themeEvents = ThemeEvents()
                    themeEvents.type = 5
                    EventBus.getDefault().post(themeEvents)
                    themeEvents.type=4
                    EventBus.getDefault().post(themeEvents)
                    // If audio was already playing, playback restarts so that it follows the new
                    // ayah.
                    if (quranPagesActivity.ayahAudioOption!!.isPlay)
                        quranPagesActivity.ayahAudioOption!!.play("ayah")

                } else if (ctx is TahajudActivity) {
                    (ctx as TahajudActivity).scrollToPosition(ayah.suraNum, ayah.ayahNum)
                } else {
                    (ctx as TahajudImagesAct).scrollToPosition(ayah.pageNum)
                }
            } else {
                // If this pager is absent, a tap only closes the dialog.
                if (QuranTransPagesActivity.mPager != null) {
                    (ctx as QuranTransPagesActivity).searchUI!!.isSearch = true
                    // The ayah is fetched again by its sura and ayah numbers through the old
                    // ayah's ayahHelper. The fetched ayah's pageNum, not the search result's, then
                    // drives the pager.
                    val ayahHelper = oldAyah.ayahHelper!!
                    val databaseAccess = DatabaseAccess.getInstance(ctx, null)
                    // The database is opened only around this single query and closed right after
                    // it.
                    databaseAccess.open()
                    val newAyah = databaseAccess.getAyah(ayahHelper, ayah.ayahNum, ayah.suraNum)
                    databaseAccess.close()
                    user.ayah = newAyah
                    PrefUtils.setCurrentUser(user, ctx)
                    if (oldPageNum != newAyah.pageNum)
                        QuranTransPagesActivity.mPager!!.currentItem = newAyah.pageNum - 1

                    // Post theme event type 5, then type 4
                    val themeEvents = ThemeEvents()
                    themeEvents.type = 5
                    EventBus.getDefault().post(themeEvents)
                    themeEvents.type=4
                    EventBus.getDefault().post(themeEvents)
                    val quranPage = ctx as QuranTransPagesActivity
                    if (quranPage.ayahAudioOption!!.isPlay)
                        quranPage.ayahAudioOption!!.play("ayah")
                }
            }
            // The dialog is closed after every tap, whichever branch ran.
            dialog.dismiss()
        }
    }

    override fun getItemCount(): Int {
        return ayahs.size
    }

    /**
     * Each row's views are looked up once, when its holder is created.
     */
    inner class SearchResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ayahTV: TextView = itemView.findViewById(R.id.ayahTV)
        var suraTV: TextView = itemView.findViewById(R.id.suraTV)
        var ayahNumTV: TextView = itemView.findViewById(R.id.ayahNumTV)
        var resultsLayout: LinearLayout = itemView.findViewById(R.id.resultsLayout)
        var ayahTranslationTV: TextView = itemView.findViewById(R.id.ayahTranslationTV)
    }
}
