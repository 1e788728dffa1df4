/*
 * Inflates `row_text` rows with the flag icon hidden and the download area shown, and binds
 * nothing to them. It is an open class that reports zero items, so a RecyclerView using it as-is
 * never creates a row. Rows appear only if a subclass overrides the count.
 */
package com.pellelix.islamic.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.pellelix.islamic.R

open class DownloadAdapter : RecyclerView.Adapter<DownloadAdapter.DownloadHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): DownloadHolder {
        val ll = LayoutInflater.from(parent.context).inflate(R.layout.row_text, parent, false)

        val flagIV = ll.findViewById<ImageView>(R.id.flagIV)
        flagIV.visibility = View.GONE

        val downloadLyt = ll.findViewById<LinearLayout>(R.id.downloadLyt)
        downloadLyt.visibility = View.VISIBLE

        return DownloadHolder(ll)
    }


    override fun getItemCount(): Int {
        return 0
    }

    override fun onBindViewHolder(holder: DownloadHolder, position: Int) {
    }

    inner class DownloadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
