/*
 * Binds a list of bookmarked ayahs to rows that show the ayah text, its number and page in Arabic
 * digits, and its sura name. Tapping a row sends the user to that page in whichever activity is
 * current. The type string picks the storage table: "read" uses the read entries and any other
 * value uses the memory entries. removeItem and restoreItem keep the database and the in-memory
 * list in step, then notify the RecyclerView.
 */
package com.pellelix.islamic.adapters

import android.app.Dialog
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.TahajudActivity
import com.pellelix.islamic.activities.TahajudImagesAct
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.activities.quran_pages.QuranTransPagesActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.models.Ayah
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools

class MarkAdapter(
    type: String?,
    private val dialog: Dialog?,
    private val ayahs: ArrayList<Ayah>?,
    private val ctx: BaseActivity?
) : RecyclerView.Adapter<MarkAdapter.MarkHolder>() {
    /**
     * Obtained once per adapter; removeItem and restoreItem open and close it around each single
     * write instead of holding it open.
     */
    private val databaseAccess: DatabaseAccess = DatabaseAccess.getInstance(ctx!!, null)
    private val type: String = type!!
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MarkHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_mark, parent, false)
        return MarkHolder(view)
    }

    override fun onBindViewHolder(holder: MarkHolder, position: Int) {
        val ayah = ayahs!![position]

        holder.ayahTV.text = Html.fromHtml(ayah.text)
        holder.ayahNumTV.text = Tools.converNumToArabic(ayah.ayahNum.toString(), false)
        // suraNum is 1-based while the sura_names array is 0-based, so sura 2 reads index 1.
        holder.suraTV.text = "سورة " + StringUtils.getStringArray(
            ctx!!,
            "sura_names"
        )[ayah.suraNum - 1]
        holder.pageTV.text = Tools.converNumToArabic(ayah.pageNum.toString(), false)
        holder.markItemLayout.setOnClickListener {
            // Pages are stored 1-based but pager items are 0-based, so page 5 opens item 4; the
            // TahajudImagesAct branch passes pageNum unchanged instead.
            val i = ayah.pageNum - 1

            // current_activity holds a tag string, and the matching branch decides whether to move
            // an open pager, call goMoshufPage, or scroll the Tahajud images list; the Tahajud
            // activity itself gets no navigation.
            if (ctx!!.current_activity.equals("QuranPagesActivity")) {
                val pager = QuranPagesActivity.mPager
                pager!!.currentItem = i
                if (dialog != null) {
                    dialog.dismiss()
                }
            } else if (ctx!!.current_activity.equals("QuranTransPagesActivity")) {
                val pager = QuranTransPagesActivity.mPager
                pager!!.currentItem = i
                if (dialog != null) {
                    dialog.dismiss()
                }

            } else if (ctx!!.current_activity.equals("MainActivity")) {
                ctx!!.goMoshufPage(i, false, 0)

            } else if (!ctx!!.current_activity.equals(TahajudActivity.TAG_TAHAJUD_ACT)) {
                if (ctx!!.current_activity.equals(TahajudImagesAct.TAG_TAHAJUDIMG__ACT)) {
                    val tahajudImagesAct = ctx as TahajudImagesAct
                    tahajudImagesAct.scrollToPosition(ayah.pageNum)
                }
            }
            // Runs after every branch, so the dialog closes even when no navigation happened.
            if (dialog != null) {
                dialog.dismiss()
            }
        }
    }

    override fun getItemCount(): Int {
        return ayahs!!.size
    }

    inner class MarkHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ayahNumTV: TextView = itemView.findViewById(R.id.ayahNumTV)
        var suraTV: TextView = itemView.findViewById(R.id.suraTV)
        var ayahTV: TextView = itemView.findViewById(R.id.ayahTV)
        var pageTV: TextView = itemView.findViewById(R.id.pageTV)
        var markItemLayout: LinearLayout = itemView.findViewById(R.id.markItemLayout)
        var card_view: CardView = itemView.findViewById(R.id.card_view)

    }

    /**
     * Deletes from the table chosen by type before removing from the list, so position must point
     * at the same ayah in both; the pager activities then rebuild their marks so the removed
     * bookmark leaves the page view.
     */
    fun removeItem(position: Int) {
        databaseAccess.open()
        if (type.equals("read")) {
            databaseAccess.deleteReadItem(ayahs!![position].id)
        } else {
            databaseAccess.deleteMemoryItem(ayahs!![position].id)
        }
        databaseAccess.close()


        ayahs!!.removeAt(position)
        notifyItemRemoved(position)
        if (ctx!!.current_activity.equals("QuranPagesActivity")) {
            val quranPagesActivity = ctx as QuranPagesActivity
            quranPagesActivity.pagerUI!!.initMark()

        } else if (ctx!!.current_activity.equals("QuranTransPagesActivity")) {
            val quranTransPagesActivity = ctx as QuranTransPagesActivity
            quranTransPagesActivity.pagerUI!!.initMark()
        }
    }

    /**
     * Reverse of removeItem: writes the id back to the same table and reinserts the ayah at its
     * old position, but triggers no pager mark refresh.
     */
    fun restoreItem(ayah: Ayah, position: Int) {
        databaseAccess.open()
        if (type.equals("read")) {
            databaseAccess.addReadValue(ayah.id)
        } else {
            databaseAccess.addMemoriesValue(ayah.id)
        }
        databaseAccess.close()

        ayahs!!.add(position, ayah)

        notifyItemInserted(position)
    }
}
