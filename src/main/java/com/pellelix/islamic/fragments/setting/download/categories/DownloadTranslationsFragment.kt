/*
 * Lists translation languages and lets the user download each one's database. When the view is
 * created, it reuses the language list held on act if that list is non-empty. Otherwise it asks
 * ListController to fetch the list, and ListController reports back through the FetchDataListener
 * callbacks. On completion the list is stored on act and the adapter is installed. Rows read that
 * shared list by position, and tapped positions go into downloadPositions so their download button
 * stays hidden on later binds.
 */
package com.pellelix.islamic.fragments.setting.download.categories

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.R
import com.pellelix.islamic.adapters.DownloadAdapter
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.controller.FetchDataListener
import com.pellelix.islamic.controller.ListController
import com.pellelix.islamic.fragments.setting.download.DownloadFragment
import com.pellelix.islamic.models.FileModel
import com.pellelix.islamic.models.Language
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.Tools

class DownloadTranslationsFragment : DownloadFragment(), FetchDataListener<Language> {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null or empty list causes a refetch, so this check runs again on each view creation
        // until some data has arrived.
        if (act?.languages.isNullOrEmpty()) {
            act?.languages = ArrayList()

            ListController(this).fetch(
                requireActivity(),
                object : TypeToken<List<Language?>?>() {}.type,
                APIClient.getClient().getLanguages(),
                DownloadUtils.TRANSLATION_STORAGE_PATH
            )

        } else {
            initList()
        }
    }

    override fun initList() {
        super.initList()
        view?.findViewById<RecyclerView>(R.id.myRV)?.adapter = DownloadLanguageAdapter()
    }

    override fun onFetchDataProgress() {
        // This uses requireView, so it must only be called while the fragment's view exists.
        requireView().findViewById<SpinKitView>(R.id.pdView).visibility = View.VISIBLE
    }

    override fun onFetchDataError() {
        view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE
    }

    override fun onFetchDataComplete(data: ArrayList<Language>?, page: Int) {
        view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE
        // If data is null the list becomes null, and getItemCount then reports zero rows.
        act?.languages = data
        initList()
    }

    inner class DownloadLanguageAdapter : DownloadAdapter() {
        override fun onBindViewHolder(holder: DownloadHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val itemView = holder.itemView
            val language = act?.languages?.get(position)
            val languageId = language?.id

            val name = language?.title

            itemView.findViewById<TextView>(R.id.titleTV).text = name

            val flagImage = itemView.findViewById<ImageView>(R.id.flagIV)

            flagImage.visibility = View.VISIBLE
            Glide.with(requireActivity())
                .load("https://api.content-host.example/" + language?.flagImage)
                .into(flagImage)

            val downloadLyt = itemView.findViewById<LinearLayout>(R.id.downloadLyt)
            // Recycled holders keep the previous row's visibility, so it is set on every bind from
            // the recorded positions.
            downloadLyt.visibility = if (downloadPositions?.contains(position)!!) {
                View.GONE
            } else {
                View.VISIBLE
            }

            downloadLyt.setOnClickListener {
                // Taps while offline do nothing, and the position is not recorded.
                if (Tools.isNetworkOnline(activity)) {
                    downloadPositions?.add(position)
                    downloadLyt.visibility = View.GONE
                    // The file URL ends with the language id, so id 5 gives tarajem/5.db, and
                    // indexType receives the same id.
                    startDownload(
                        null, FileModel(
                            "tafser",
                            ("https://api.content-host.example/api/DownloadData/tarajem/" + languageId) + ".db",
                            DownloadUtils.TRANSLATION_STORAGE_PATH,
                            "Quran Translation (${name!!})", "db"
                        ).also { model ->
                            model.indexType = languageId!!
                        })
                }
            }
        }

        override fun getItemCount(): Int {
            return act?.languages?.size ?: 0
        }
    }
}
