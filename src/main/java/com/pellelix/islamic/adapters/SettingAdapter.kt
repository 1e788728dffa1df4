/*
 * Lists setting titles, one per row, and gives each row the same localized "download" label. If no
 * array was given, the list is empty because the item count is 0.
 */
package com.pellelix.islamic.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pellelix.islamic.R
import com.pellelix.islamic.utils.StringUtils

open class SettingAdapter : RecyclerView.Adapter<SettingAdapter.SettingHolder> {
    var settingItems: Array<String>? = null
    /**
     * Delegates to the no-argument constructor before it stores the titles.
     */
    constructor(settingItems:Array<String>) : this()
    {
        this.settingItems = settingItems
    }

    constructor()
    {

    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_setting,parent,false)
        // The label is the same for every row, so it is set once when the row is inflated rather
        // than on each bind.
        val downloadTV = itemView.findViewById<TextView>(R.id.downloadTV)
        downloadTV.text = StringUtils.getString(parent.context, "download")
        return SettingHolder(itemView)
    }

    override fun getItemCount(): Int {
        if (settingItems!=null)
        {
            return settingItems!!.size
        }
        return 0
    }

    override fun onBindViewHolder(holder: SettingHolder, position: Int) {
        // The holder keeps no view references, so the title view is looked up again on every bind.
        val titleTV = holder.itemView.findViewById<TextView>(R.id.titleTV)
        titleTV.text = settingItems?.get(position)
    }

    inner class SettingHolder(itemView: View):RecyclerView.ViewHolder(itemView){

    }
}
