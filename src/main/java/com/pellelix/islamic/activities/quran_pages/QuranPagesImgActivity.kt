/*
 * Shows the Quran page activity for one moshuf type taken from the launching intent. For types
 * outside a fixed set, it first loads a page table from the bundled CSV asset, then lets the
 * superclass build the screen. After that setup it hides the pager and mark controls for several
 * types.
 */
package com.pellelix.islamic.activities.quran_pages

import android.os.Bundle
import android.view.View
import com.pellelix.islamic.R
import com.pellelix.islamic.models.PageMoshuf
import com.pellelix.islamic.utils.MoshufUtils
import java.io.InputStream

class QuranPagesImgActivity : QuranPagesActivity() {

    var pageMoshuf: ArrayList<PageMoshuf>? = null


    override fun onCreate(savedInstanceState: Bundle?) {

        // The type and page table are set before super.onCreate, so both are already in place when
        // the superclass's onCreate runs.
        if (intent.extras?.containsKey("moshuf_type")!!) {
            moshufType = intent.extras?.getInt("moshuf_type")!!
            if (moshufType != MoshufUtils.NASKH && moshufType != MoshufUtils.TAJUID
                && moshufType != MoshufUtils.INDONESIAN && moshufType != MoshufUtils.TURKI
                && moshufType != MoshufUtils.URDU && moshufType != MoshufUtils.DAURI
                && moshufType != MoshufUtils.SHAMRALY
            )
                getPageData()
        }

        super.onCreate(savedInstanceState)
        // For these types the pager layout and mark icon are hidden. SHUBA still keeps the list
        // button, the header sura name and the index item.
        if (moshufType == MoshufUtils.SHUBA || moshufType == MoshufUtils.NASKH || moshufType == MoshufUtils.DAURI
            || moshufType == MoshufUtils.SHAMRALY || moshufType == MoshufUtils.TURKI || moshufType == MoshufUtils.INDONESIAN
            || moshufType == MoshufUtils.URDU
        ) {
            findViewById<View>(R.id.pagerLayout).visibility = View.GONE
            pagerUI?.detailsUI?.markIV?.visibility = View.GONE
            if (moshufType != MoshufUtils.SHUBA) {
                showQuranListLayout?.visibility = View.GONE
                pagerUI?.headerSuraNameTV?.visibility = View.GONE
                indexViewItem.visibility = View.GONE
            }
        }


    }

    /**
     * Each CSV line becomes one PageMoshuf: the first column is split on dashes, the second is
     * parsed as an Int, and the third is kept as text only when the line has exactly three
     * columns. For example, "3-5,12,abc" gives ["3","5"], "abc" and 12, while a line with two or
     * four columns gets an empty string. A line with fewer than two columns, or a non-numeric
     * second column, throws.
     */
    private fun getPageData() {
        val inputStream: InputStream = this.getAssets().open("pages_.csv")
        pageMoshuf = ArrayList()
        val cvsSplitBy = ","
        inputStream.bufferedReader().forEachLine {
            val get_item = it.split(cvsSplitBy.toRegex()).toTypedArray()
            val moshuf = if (get_item.size == 3)
                PageMoshuf(
                    get_item[0].split("-".toRegex()).toTypedArray(),
                    get_item[2],
                    get_item[1].toInt()
                )
            else
                PageMoshuf(
                    get_item[0].split("-".toRegex()).toTypedArray(),
                    "",
                    get_item[1].toInt()
                )
            pageMoshuf?.add(moshuf)
        }
    }
}
