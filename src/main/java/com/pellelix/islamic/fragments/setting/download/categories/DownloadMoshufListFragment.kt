/*
 * Shows the moshuf titles from a string array and lets each row download the moshuf at that
 * position. Each row's FileModel takes its server path and extension from the MoshufUtils arrays
 * and its storage path from MoshufUtils.getStoragePath, all at the row position. The inherited
 * downloadPositions set is the shared state: a position in it hides that row's download layout,
 * and a tap adds the position before startDownload runs. initList needs the view to exist, because
 * it looks up the RecyclerView on it.
 */
package com.pellelix.islamic.fragments.setting.download.categories

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pellelix.islamic.R
import com.pellelix.islamic.adapters.DownloadAdapter
import com.pellelix.islamic.fragments.setting.download.DownloadFragment
import com.pellelix.islamic.models.FileModel
import com.pellelix.islamic.utils.MoshufUtils
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools

class DownloadMoshufListFragment : DownloadFragment() {
    /**
     * Row titles. The value is null until initList fills it, and while it is null the adapter
     * reports zero rows.
     */
    var names: ArrayList<String>? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initList()
    }

    override fun initList() {
        super.initList()
        names = StringUtils.getStringArray(requireContext(), "moshuf_names").toCollection(java.util.ArrayList())
        // Dropping index 4 shifts every later title down one place. Row n shows resource title n
        // for n below 4 and title n+1 from 4 on, while the MoshufUtils arrays are still read at n.
        names?.removeAt(4)
        view!!.findViewById<RecyclerView>(R.id.myRV).adapter = DownloadMoshufAdapter()
    }

    inner class DownloadMoshufAdapter : DownloadAdapter() {
        override fun getItemCount(): Int {
            return if (names != null) names!!.size else 0
        }

        override fun onBindViewHolder(holder: DownloadHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val itemView = holder.itemView

            // Set Title
            val title = if (names != null) names!![position] else null
            itemView.findViewById<TextView>(R.id.titleTV).text = title
            val type = "moshuf_type"
            val server = MoshufUtils.moshuf_paths[position]
            val storagePath = MoshufUtils.getStoragePath(position)
            val ex = MoshufUtils.moshuf_extensions[position]
            val model = FileModel(type, server, storagePath, title!!, ex)
            model.indexType = position
            val layout = itemView.findViewById<LinearLayout>(R.id.downloadLyt)

            // Set Download Button
            val isExist = if (downloadPositions != null) downloadPositions!!.contains(position) else null
            // The visibility is set on both branches because rows are recycled. A layout hidden
            // for a downloaded position must be shown again when the holder is bound to another
            // position.
            if (isExist!!) layout.visibility = View.GONE else layout.visibility = View.VISIBLE
            layout.setOnClickListener {
                // When offline, a tap does nothing. The position is not recorded and the button
                // stays visible, so the user can try again.
                if (Tools.isNetworkOnline(activity)) {
                    if (downloadPositions != null) downloadPositions!!.add(position)
                    layout.visibility = View.GONE
                    startDownload(null, model)
                }
            }
        }

    }
}
