/*
 * Binds one row per translated verse in a RecyclerView on the translation pages screen, showing
 * the translation, the Arabic text and an optional sura heading. Each bind reads the current
 * user's theme from PrefUtils and the visibility and menu flags from the owning
 * QuranTransPagesActivity, so both must be set before the list is shown. A long press selects a
 * verse: it clears all selections, stores the verse looked up through DatabaseAccess on the user
 * and hands the list back to the activity. A short press toggles the activity's header.
 */
package com.pellelix.islamic.adapters

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.quran_pages.QuranTransPagesActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.models.Translation
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.Tools

/**
 * ctx and translations are nullable, but binding, counting and clearSelection all force-unwrap
 * them, so both must be non-null once the list is shown.
 */
class TranslationAdapter(private val ctx: QuranTransPagesActivity?, private val translations: ArrayList<Translation>?) : RecyclerView.Adapter<TranslationAdapter.TranslationHolder>() {
    
    /**
     * The Arabic font is loaded from assets once per adapter and reused by every row.
     */
    private val face = Typeface.createFromAsset(ctx?.getAssets(), "Fonts/UthmanicHafs1B Ver13.ttf")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TranslationHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_translation, parent, false)
        return TranslationHolder(v)
    }

    override fun onBindViewHolder(holder: TranslationHolder, position: Int) {
        var word: String
        val t = translations!![position]
        // Passing true uses one form of the number; on API 23 and below the false form is wrapped
        // instead, so verse 7 becomes "( " + converted 7 + " )".
        word = Tools.converNumToArabic(t.ayaNumber.toString(), true)
        if (Build.VERSION.SDK_INT <= 23) word = "( " + Tools.converNumToArabic(t.ayaNumber.toString(), false) + " )"
        val user = PrefUtils.getCurrentUser(ctx)
        val theme = user!!.theme
        // fromHtml strips markup from the stored result, and the verse number is then appended as
        // plain digits, so verse 5 ends with " (5)".
        val translation = Html.fromHtml(t.result).toString() + " (" + t.ayaNumber + ")"
        holder.ayahTransTV.text = translation.replace("\n".toRegex(), "")
        // Visibility is set on every bind because rows are recycled and may still hold the
        // previous row's state.
        if (ctx!!.arabicIsVisible) holder.ayahTV.visibility = View.VISIBLE else holder.ayahTV.visibility = View.GONE
        if (t.ayaNumber == 1) {
            holder.suraTV.visibility = View.VISIBLE
            // suraNumber is 1-based: sura 1 reads index 0 of surasEn.
            holder.suraTV.text = "{ " + ctx.surasEn[t.suraNumber - 1] + " }"
        } else holder.suraTV.visibility = View.GONE
        // Color.parseColor throws IllegalArgumentException if theme.title is not a colour string
        // it accepts.
        holder.ayahTV.setTextColor(Color.parseColor(theme!!.title))
        val number = "<font color='" + theme.number + "'> " + word + "</font>"
        // The sign-coloured Arabic text and the number-coloured verse number are combined into one
        // HTML string and parsed together.
        holder.ayahTV.text = Html.fromHtml(replaceSymbols(t.originalText, theme.sign) + number)
        holder.ayahTV.typeface = face
        // The transparent branch matters because a recycled row may still show an earlier
        // highlight.
        if (t.isSelected) holder.secondTransLayout.setBackgroundColor(ctx.resources.getColor(R.color.bookmark_highlight)) else holder.secondTransLayout.setBackgroundColor(Color.TRANSPARENT)

        // The order matters: clearSelection runs before this verse is flagged, or it would unflag
        // it. Because notifyDataSetChanged only schedules a rebind, the flag set just after it is
        // seen when the rows are redrawn.
        holder.transLayout.setOnLongClickListener(View.OnLongClickListener {
            clearSelection()
            ctx.closeHeader()
            if (!ctx.moshufMenuVisible) ctx.showMoshufMenu()
            translations[position].isSelected = true
            ctx.currentTranslations = translations
            val user = PrefUtils.getCurrentUser(ctx)
            val ayahh = user!!.ayah
            // The database is opened only for this single lookup and closed straight after it.
            val dbc = DatabaseAccess.getInstance(ctx, null)
            dbc.open()
            // The verse is looked up from the stored user's ayahHelper with this row's verse and
            // sura numbers, then saved back on the user.
            val ayah = dbc.getAyah(ayahh!!.ayahHelper!!, t.ayaNumber, t.suraNumber)
            dbc.close()
            user.ayah = ayah
            PrefUtils.setCurrentUser(user, ctx)
            // If audio is already playing, it is restarted for the newly selected verse.
            if (ctx.ayahAudioOption!!.isPlay) ctx.ayahAudioOption!!.play("ayah")
            // Returning true consumes the long press, so the click listener does not run on release.
            true
        })
        // A short press always closes the menu, then shows the header if it is hidden and hides it
        // if it is shown.
        holder.transLayout.setOnClickListener(View.OnClickListener {
            ctx.closeMoshufMenu()
            if (ctx.pageDetailsVisible) ctx.closeHeader() else if (!ctx.pageDetailsVisible) ctx.showHeader()
        })
    }

    override fun getItemCount(): Int {
        return translations!!.size
    }

    /**
     * Each listed character is wrapped in a font tag coloured with sign, one replace at a time.
     * text must not be null, or the !! throws.
     */
    private fun replaceSymbols(text: String?, sign: String?): String {
        var str = text!!
        str = str.replace("\u06D6", "<font color='$sign'>\u06D6</font>")
        str = str.replace("\u06D7", "<font color='$sign'>\u06D7</font>")
        str = str.replace("\u06D8", "<font color='$sign'>\u06D8</font>")
        str = str.replace("\u06D9", "<font color='$sign'>\u06D9</font>")
        str = str.replace("\u06DA", "<font color='$sign'>\u06DA</font>")
        str = str.replace("\u06DB", "<font color='$sign'>\u06DB</font>")
        str = str.replace("\u06DC", "<font color='$sign'>\u06DC</font>")
        str = str.replace("\u06E3", "<font color='$sign'>\u06E3</font>")
        str = str.replace("\u06DF", "<font color='$sign'>\u06DF</font>")
        str = str.replace("\u06E0", "<font color='$sign'>\u06E0</font>")
        str = str.replace("\u06E1", "<font color='$sign'>\u06E1</font>")
        str = str.replace("\u06E2", "<font color='$sign'>\u06E2</font>")
        str = str.replace("\u06E4", "<font color='$sign'>\u06E4</font>")
        str = str.replace("\u06E5", "<font color='$sign'>\u06E5</font>")
        str = str.replace("\u06E6", "<font color='$sign'>\u06E6</font>")
        str = str.replace("\u06E7", "<font color='$sign'>\u06E7</font>")
        str = str.replace("\u06E8", "<font color='$sign'>\u06E8</font>")
        str = str.replace("\u06EA", "<font color='$sign'>\u06EA</font>")
        str = str.replace("\u06EB", "<font color='$sign'>\u06EB</font>")
        str = str.replace("\u06EC", "<font color='$sign'>\u06EC</font>")
        str = str.replace("\u06ED", "<font color='$sign'>\u06ED</font>")
        str = str.replace("\u06E9", "<font color='$sign'>\u06E9</font>")
        str = str.replace("\u06DD", "<font color='$sign'>\u06DD</font>")
        str = str.replace("\u06DE", "<font color='$sign'>\u06DE</font>")
        return str
    }

    /**
     * Each row's views are looked up once, when the row is inflated.
     */
    inner class TranslationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ayahTV: TextView = itemView.findViewById(R.id.ayahTV)
        var suraTV: TextView = itemView.findViewById(R.id.suraTV)
        var ayahTransTV: TextView = itemView.findViewById(R.id.ayahTransTV)
        var transLayout: LinearLayout= itemView.findViewById(R.id.transLayout)
        var secondTransLayout: LinearLayout = itemView.findViewById(R.id.secondTransLayout)
    }

    /**
     * Every item is unflagged, and the whole list is redrawn so any highlight is removed.
     */
    fun clearSelection(){
        for(i in translations!!.indices){
            translations[i].isSelected = false
        }
        notifyDataSetChanged()
    }


}
