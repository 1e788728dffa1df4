/*
 * Shows tafsir results for ayahs in a RecyclerView and lets a text filter narrow them. The content
 * string picks the row layout and decides how onBindViewHolder fills each row, for example hiding
 * the ayah fields for "reason_textsura". tafsers is the list on screen and tafsersList is the
 * unfiltered source. Both start as the same list. The filter swaps tafsers for a subset, while add
 * and refresh keep the source current so later queries see new rows.
 */
package com.pellelix.islamic.adapters

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.helpers.TextViewEx
import com.pellelix.islamic.models.Tafser
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools

class AyahResultAdapter : RecyclerView.Adapter<AyahResultAdapter.TafserHolder>, Filterable {

    /**
     * Only the four-argument constructor sets ctx, and the sura branch of onBindViewHolder
     * dereferences it with !!.
     */
    private var ctx: BaseActivity? = null
    private var key: String? = null
    /**
     * Rows currently displayed; publishResults replaces this with the filtered subset.
     */
    private var tafsers: ArrayList<Tafser>
    /**
     * Unfiltered source that getFilter searches; add and refresh keep it in step with tafsers.
     */
    private var tafsersList: ArrayList<Tafser>
    private var face: Typeface
    private var content: String

    constructor(ctx: Context?, content: String?, tafsers: ArrayList<Tafser>?) : super() {
        this.tafsers = tafsers!!
        // Both fields now point at the same ArrayList, which add relies on to avoid appending
        // twice.
        this.tafsersList = tafsers
        this.content = content!!
        // The font is loaded once per adapter and applied to the ayah text of every row that shows
        // it.
        face = Typeface.createFromAsset(ctx?.assets, "Fonts/UthmanicHafs1B Ver12.otf")
    }

    constructor(key: String?, ctx: BaseActivity?, content: String?, tafsers: ArrayList<Tafser>?) : super() {
        this.tafsers = tafsers!!
        this.tafsersList = tafsers
        this.content = content!!
        face = Typeface.createFromAsset(ctx?.assets, "Fonts/UthmanicHafs1B Ver12.otf")
        this.key = key
        this.ctx = ctx
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TafserHolder {
        // Only the exact value "reason_textsura" gets row_ayah_result; every other content uses
        // row_ayah_result2.
        val v: View = if (content == "reason_textsura") {
            LayoutInflater.from(parent.context).inflate(R.layout.row_ayah_result, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.row_ayah_result2, parent, false)
        }
        return TafserHolder(v)
    }

    override fun onBindViewHolder(holder: TafserHolder, position: Int) {
        val tafser = tafsers[position]
        // s is the ayah number passed through Tools.converNumToArabic, appended after the ayah
        // text. On API 23 and below it is rebuilt with the other flag and wrapped as "( n )".
        var s = Tools.converNumToArabic("" + tafser.ayaNumber, true)
        if (Build.VERSION.SDK_INT <= 23) {
            s = "( " + Tools.converNumToArabic("" + tafser.ayaNumber, false) + " )"
        }
        if (content == "erab_text") {
            // Each " (" becomes a paragraph break before the parenthesis, e.g. "a (b" turns into
            // "a.</p><p>(b".
            holder.resultTV.text = Html.fromHtml(tafser.result!!.replace(" (", ".</p><p>(", false))
        } else {
            holder.resultTV.text = Html.fromHtml(tafser.result)
        }
        if (content == "reason_textsura") {
            holder.suraNameTV.visibility = View.GONE
            holder.ayahTV.visibility = View.GONE
            holder.ayahNumberTV.visibility = View.GONE
            holder.detailsLayout?.visibility = View.GONE
        } else {
            holder.suraNameTV.text = tafser.arSuraName
            // arTextTashkel is preferred, and originalText is the fallback when it is null.
            if (tafser.arTextTashkel == null) {
                holder.ayahTV.text = tafser.originalText + " " + s
            } else {
                holder.ayahTV.text = tafser.arTextTashkel + " " + s
            }
            holder.ayahTV.typeface = face
            holder.ayahNumberTV.text = "" + tafser.ayaNumber
        }
        // Matches any content containing both substrings, including "reason_textsura". The result
        // is moved to resultTV2 and resultTV is hidden.
        if (content.contains("reason_text") && content.contains("sura")) {

            holder.keyTypeTV?.text = StringUtils.getString(ctx!!, "sura__")

            holder.wordTV.text = tafser.arSuraName

            holder.resultTV2?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20F)

            // Every "r" in the result becomes the ﷽ character, and trimIndent drops the
            // surrounding blank lines and the four-space indent.
            holder.resultTV2?.setText(("\n    " + tafser.result!!.replace("r", "﷽") + "\n    \n    ").trimIndent(), true)

            holder.resultTV2?.visibility = View.VISIBLE
            holder.resultTV.visibility = View.GONE
        }
    }

    /**
     * Null input is ignored. When a filter has replaced tafsers, the new rows also go to the
     * source; when both fields are one list, one addAll covers both.
     */
    fun add(tafsers: ArrayList<Tafser>?) {
        if (tafsers != null) {
            try {
                this.tafsers.addAll(tafsers)
                if (this.tafsers !== tafsersList) tafsersList.addAll(tafsers)
                notifyDataSetChanged()
            } catch (ny: NullPointerException) {

            }
        }
    }

    /**
     * Replaces both lists with the given one, which discards any active filter.
     */
    fun refresh(tafsers: ArrayList<Tafser>) {
        this.tafsers = tafsers
        tafsersList = tafsers
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return try {
            tafsers.size
        } catch (ny: NullPointerException) {
            0
        }

    }

    /**
     * findViewById returns null for ids missing from the inflated layout, so the views that can be
     * absent are nullable.
     */
    inner class TafserHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val resultTV: TextView = itemView.findViewById(R.id.resultTV)
        var resultTV2: TextViewEx? = itemView.findViewById(R.id.resultTV2)
        val ayahTV: TextView = itemView.findViewById(R.id.ayahTV)
        val suraNameTV: TextView = itemView.findViewById(R.id.suraNameTV)
        val ayahNumberTV: TextView = itemView.findViewById(R.id.ayahNumberTV)
        val wordTV: TextView = itemView.findViewById(R.id.wordTV)
        var keyTypeTV: TextView? = itemView.findViewById(R.id.keyTypeTV)

        var detailsLayout: LinearLayout? = itemView.findViewById(R.id.detailsLayout)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            protected override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {

                val charString = charSequence.toString()

                // An empty query restores the full source; otherwise a row is kept when its
                // originalText contains the query, ignoring case.
                val filtered = if (charString.isEmpty()) {
                    tafsersList
                } else {

                    val tempFilteredList = ArrayList<Tafser>()
                    for (s in tafsersList) {
                        if (s.originalText!!.toLowerCase().contains(charString.toLowerCase())) {
                            tempFilteredList.add(s)
                        }
                    }
                    tempFilteredList
                }

                val filterResults = Filter.FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override protected fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // Only tafsers is replaced, so tafsersList stays whole for the next query.
                tafsers= filterResults.values as ArrayList<Tafser>
                notifyDataSetChanged()
            }
        }

    }
}
