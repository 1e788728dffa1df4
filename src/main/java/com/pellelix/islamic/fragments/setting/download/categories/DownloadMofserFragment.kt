/*
 * Lists tafsir sources (mofsers) for download. The list comes from act.mofsers, or is fetched by a
 * MofserController when that list is missing or empty; the fetch call passes only a context, with
 * no type, request or path. Completion caches the result on the activity and calls initList, which
 * attaches the adapter. Each row shows the mofser title with the flag icon hidden. Tapping the
 * download area records the position, hides the area and starts a single .db download named by the
 * mofser id into TAFSER_STORAGE_PATH.
 */
package com.pellelix.islamic.fragments.setting.download.categories

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.ybq.android.spinkit.SpinKitView
import com.pellelix.islamic.R
import com.pellelix.islamic.adapters.DownloadAdapter
import com.pellelix.islamic.controller.FetchDataListener
import com.pellelix.islamic.controller.MofserController
import com.pellelix.islamic.fragments.setting.download.DownloadFragment
import com.pellelix.islamic.models.FileModel
import com.pellelix.islamic.models.Mofser
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.Tools

class DownloadMofserFragment : DownloadFragment(), FetchDataListener<Mofser> {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null act or an empty cached list both lead to a new fetch.
        if (act?.mofsers.isNullOrEmpty()) {
            MofserController(this).fetch(requireContext())

        }else{
            initList()
        }
    }

    override fun initList() {
        super.initList()
        view?.findViewById<RecyclerView>(R.id.myRV)?.adapter = DownloadMofserAdapter()
    }

    override fun onFetchDataProgress() {
        /// show loading animation
        requireView().findViewById<SpinKitView>(R.id.pdView).visibility = View.VISIBLE
    }

    override fun onFetchDataError() {
        view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE

    }

    override fun onFetchDataComplete(data: ArrayList<Mofser>?, page: Int) {
        /// hide loading animation
        view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE
        // A null result is cached as null, so the list shows no rows and the next view creation
        // fetches again.
        act?.mofsers = data
        initList()
    }


    inner class DownloadMofserAdapter : DownloadAdapter() {
        override fun getItemCount(): Int {
            // Returns 0 when the activity or its list is null.
            return act?.mofsers?.size ?: 0
        }

        override fun onBindViewHolder(holder: DownloadHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val it = holder.itemView
            val mofser = act?.mofsers?.get(position)
            /// set name
            val title = mofser?.title
            it.findViewById<TextView>(R.id.titleTV).text = title

            /// hide flag
            it.findViewById<ImageView>(R.id.flagIV).visibility = View.GONE

            val id = mofser?.id
            // Logs the position and id of every bound row under a debug tag.
            Log.d("tafserid4545" , "pos = $position and id = $id")
            val layout = it.findViewById<LinearLayout>(R.id.downloadLyt)
            layout.setOnClickListener {
                // Offline taps are ignored without feedback.
                if (Tools.isNetworkOnline(activity)) {
                    downloadPositions?.add(position)
                    layout.visibility = View.GONE
                    Log.d("tafserid4545" , id.toString())
                    // The URL is built from the id; id 3 gives .../tafaser/3.db. indexType also
                    // takes the id, and title and id are forced non-null, so either being null
                    // throws.
                    startDownload(
                            null,
                            FileModel("tafser" , "https://api.sample-host.example/api/DownloadData/tafaser/$id.db" ,  DownloadUtils.TAFSER_STORAGE_PATH, title!! , "db").apply {
                                indexType = id!!
                            })
                }
            }

            // Visibility is reset on each bind so recycled holders reflect downloadPositions; a
            // null downloadPositions throws.
            if(downloadPositions?.contains(position)!!){
                layout.visibility = View.GONE
            }else{
                layout.visibility = View.VISIBLE
            }
        }
    }

}
