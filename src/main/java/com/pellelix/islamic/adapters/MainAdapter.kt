/*
 * Supplies the main menu cells from two parallel sources: the `logos` drawable ids and the `items`
 * labels, both indexed by position. The count comes from `logos`, so `items` must have at least as
 * many entries. initClips and initStories store new-item counts and trigger a redraw, and getView
 * shows those counts as badges on positions 4 and 8.
 */
package com.pellelix.islamic.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.pellelix.islamic.R
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.Tools

class MainAdapter(private val context: Context, private val logos: IntArray, private val items:ArrayList<String>) : BaseAdapter() {
    private val inflter: LayoutInflater
    private var storiesNew = 0
    private var clipsNew = 0

    init {
        this.inflter = LayoutInflater.from(context)
    }

    fun initStories(newNums: Int) {
        storiesNew = newNums
        notifyDataSetChanged()
    }

    fun initClips(newNums: Int) {
        clipsNew = newNums
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return logos.size
    }

    override fun getItem(i: Int): Any? {
        return null
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    /**
     * A new view is inflated on every call and the recycled `view` argument is ignored, so no
     * state carries over between cells.
     */
    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        val view = inflter.inflate(R.layout.item_main, null)

        val icon = view.findViewById<ImageView>(R.id.icon)
        val item = view.findViewById<TextView>(R.id.item)
        val newNumTV = view.findViewById<TextView>(R.id.newNumTV)

        Glide.with(context).load(logos[i]).centerInside().into(icon)

        // Kotlin infix `or` binds tighter than `&&`, so this reads as (clips case or stories case)
        // and language id equals -1. For example, position 4 with clipsNew = 3 and language -1
        // shows 3 in Arabic numerals.
        if ((i == 4 && clipsNew > 0) or (i == 8 && storiesNew > 0) && PrefUtils.getAppLanguageID(context) == -1) {
            newNumTV.visibility = TextView.VISIBLE
            if (i == 4) //clips
                newNumTV.text = Tools.converNumToArabic("" + clipsNew, false)
            else if (i == 8)
                newNumTV.text = Tools.converNumToArabic("" + storiesNew, false)
        } else {
            newNumTV.visibility = TextView.GONE
        }

        item.text = items[i]
        return view
    }
}
