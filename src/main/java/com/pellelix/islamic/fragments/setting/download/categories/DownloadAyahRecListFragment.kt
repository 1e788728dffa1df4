/*
 * Shows the ayah-by-ayah recitations as a download list. On view creation it reuses the list
 * cached on the host activity in act.recitorsAyah, or, if that list is missing or empty, asks a
 * ListController to fetch it in the app language, with this fragment as the listener. On
 * completion the list is stored on the activity and initList attaches the adapter, which reads
 * that same activity list for its row count and rows. Tapping a row's download area records the
 * row position in downloadPositions, hides the area and passes one FileModel to startDownload.
 */
package com.pellelix.islamic.fragments.setting.download.categories

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.R
import com.pellelix.islamic.adapters.DownloadAdapter
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.controller.FetchDataListener
import com.pellelix.islamic.controller.ListController
import com.pellelix.islamic.fragments.setting.download.DownloadFragment
import com.pellelix.islamic.models.FileModel
import com.pellelix.islamic.models.Recitation
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.Tools

class DownloadAyahRecListFragment : DownloadFragment(), FetchDataListener<Recitation> {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null act also makes this expression null, so that case fetches too instead of building
        // an empty list.
        if (act?.recitorsAyah.isNullOrEmpty()) {
            ListController(this).fetch(
                requireContext(),
                object : TypeToken<List<Recitation?>?>() {}.type,
                APIClient.getClient().recitationByAyah(PrefUtils.getAppLanguageID(requireContext())),
                DownloadUtils.AYAH_STORAGE_PATH
            )
        } else {
            initList()
        }
    }

    override fun initList() {
        super.initList()
        // The view is null-checked because this also runs from the fetch callback, which can
        // arrive after the view is gone; then no adapter is set.
        view?.findViewById<RecyclerView>(R.id.myRV)?.adapter = DownloadAyahRecAdapter()
    }

    override fun onFetchDataProgress() {
        /// show loading animation
        requireView().findViewById<SpinKitView>(R.id.pdView).visibility = View.VISIBLE
    }

    override fun onFetchDataError() {
        // On error only the spinner is hidden; no adapter is attached, so the list stays as it
        // was.
        view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE

    }

    override fun onFetchDataComplete(recitors: ArrayList<Recitation>?, page: Int) {
        /// hide loading animation
        view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE
        // A null result is stored as well; getItemCount then returns 0, and the next onViewCreated
        // fetches again because the cache is empty.
        act?.recitorsAyah = recitors
        initList()
    }

    inner class DownloadAyahRecAdapter : DownloadAdapter() {
        override fun getItemCount(): Int {
            return act?.recitorsAyah?.size ?: 0
        }

        override fun onBindViewHolder(holder: DownloadHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val it = holder.itemView
            val recitation = act?.recitorsAyah?.get(position)
            /// set name
            it.findViewById<TextView>(R.id.titleTV).text = recitation?.sheikhName
            val layout = it.findViewById<LinearLayout>(R.id.downloadLyt)
            layout.setOnClickListener {
                // When offline the tap does nothing here: the position is not recorded and the
                // area stays visible.
                if (Tools.isNetworkOnline(activity)) {
                    downloadPositions?.add(position)
                    layout.visibility = View.GONE
                    // recPath and sheikhName are forced non-null, so a recitation missing either
                    // throws when tapped.
                    startDownload(
                        null,
                        FileModel(
                            "ayah",
                            recitation?.recPath!!,
                            recitation.storagePath,
                            recitation.sheikhName!!,
                            "mp3"
                        )
                    )
                }
            }

            // Rows are recycled, so visibility is set on every bind from downloadPositions;
            // otherwise a reused view would keep another row's hidden state. A null
            // downloadPositions throws here.
            if (downloadPositions?.contains(position)!!) {
                layout.visibility = View.GONE
            } else {
                layout.visibility = View.VISIBLE
            }


        }
    }

}
