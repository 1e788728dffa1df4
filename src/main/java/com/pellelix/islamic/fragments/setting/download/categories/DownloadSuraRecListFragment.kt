/*
 * Lists the sura recitors cached on the activity and downloads a recitor's suras when its row is
 * tapped. When the cache is null or empty, SuraRecitorController fetches the recitors and
 * onFetchDataComplete stores them on the activity before building the list. On a tap, the
 * recitor's suras are passed to startDownload together with a FileModel built from its server,
 * storage path and name. The inherited downloadPositions set decides whether a row still shows its
 * download button.
 */
package com.pellelix.islamic.fragments.setting.download.categories

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.ybq.android.spinkit.SpinKitView
import com.pellelix.islamic.R
import com.pellelix.islamic.adapters.DownloadAdapter
import com.pellelix.islamic.controller.FetchDataListener
import com.pellelix.islamic.controller.SuraRecitorController
import com.pellelix.islamic.fragments.setting.download.DownloadFragment
import com.pellelix.islamic.models.FileModel
import com.pellelix.islamic.models.Media
import com.pellelix.islamic.utils.Tools

class DownloadSuraRecListFragment : DownloadFragment(), FetchDataListener<Media> {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // isNullOrEmpty is also true when act itself is null, because act?.recitors then yields
        // null. A missing activity therefore also leads to a fetch.
        if (act?.recitors.isNullOrEmpty()) {
            val suraRecitorController = SuraRecitorController(this)
            suraRecitorController.fetchSuraRecitors(activity!!)
        } else {
            initList()
        }
    }

    override fun initList() {
        super.initList()
        view?.findViewById<RecyclerView>(R.id.myRV)?.adapter = DownloadSuraRecAdapter()
    }

    override fun onFetchDataProgress() {
        view!!.findViewById<SpinKitView>(R.id.pdView).visibility = View.VISIBLE
    }

    override fun onFetchDataError() {
        view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE
    }

    override fun onFetchDataComplete(recitors: ArrayList<Media>?, page: Int) {
        // A view already gone (the screen was left) throws IllegalStateException, which is
        // ignored: the recitors are still stored while the activity is there, and the list is
        // built only on a view.
        try {
            requireView().findViewById<SpinKitView>(R.id.pdView).visibility = View.GONE
        } catch (e: IllegalStateException) {
        }
        // The list is replaced only while the activity exists. initList then rebuilds the adapter
        // from whatever the activity holds.
        if (act != null) act!!.recitors = recitors
        initList()
    }

    inner class DownloadSuraRecAdapter : DownloadAdapter() {
        override fun getItemCount(): Int {
            // The row count follows the list on the activity, so a later assignment there changes
            // the count once a new adapter is set.
            return if (act != null && act!!.recitors != null) act!!.recitors!!.size else 0
        }

        override fun onBindViewHolder(holder: DownloadHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val itemView = holder.itemView
            // A null entry leaves the row's title and click handler as they were.
            if (act != null && act!!.recitors != null && act!!.recitors!![position] != null) {
                val recitor = act!!.recitors!![position]

                // Set Title
                itemView.findViewById<TextView>(R.id.titleTV).text = recitor.name
                val layout = itemView.findViewById<LinearLayout>(R.id.downloadLyt)

                // Set Download Button
                val isExist = if (downloadPositions != null) downloadPositions!!.contains(position) else null
                // Visibility is set on both branches because rows are recycled.
                if (isExist!!) layout.visibility = View.GONE else layout.visibility = View.VISIBLE
                layout.setOnClickListener {
                    if (Tools.isNetworkOnline(activity)) {
                        if (downloadPositions != null) downloadPositions!!.add(position)
                        layout.visibility = View.GONE
                        // The type is written on the cached Media object itself, so every later
                        // reader of act.recitors sees "sura_audio".
                        recitor.type = "sura_audio"
                        val files = recitor.suras
                        val server = recitor.server!!
                        val storagePath = recitor.storagePath
                        val folderName = recitor.name!!
                        // The recitor's name becomes the folder name, and "mp3" is the extension
                        // used for every sura in files.
                        val model = FileModel("sura", server, storagePath, folderName, "mp3")
                        startDownload(files, model)
                    }
                }
            }
        }
    }
}
