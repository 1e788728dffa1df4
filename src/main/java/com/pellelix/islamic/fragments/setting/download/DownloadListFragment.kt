/*
 * Lists download categories from "download_values" under a header taken from entry 0 of
 * "setting_values", which is the settings row that opens this screen. Positions 3 and 8 to 11 are
 * direct-download rows with their own button. Tapping that button while online hides the button,
 * records the position in downloadPositions, builds a FileModel for that position and passes it to
 * startDownload. Every other position opens a DownloadFragment built by newInstance(position)
 * after the header is changed to that row's label. downloadPositions is shared across binds, so a
 * row that has already started keeps its button hidden when it is rebound.
 */
package com.pellelix.islamic.fragments.setting.download

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pellelix.islamic.R
import com.pellelix.islamic.adapters.SettingAdapter
import com.pellelix.islamic.models.FileModel
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools

class DownloadListFragment : DownloadFragment() {

    override fun initViews() {
        super.initViews()
        setHeader(StringUtils.getStringArray(requireContext(), "setting_values")[0])
        val myRV = view?.findViewById<RecyclerView>(R.id.myRV)
        myRV?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        myRV?.adapter = DownloadListAdapter(
                StringUtils.getStringArray(requireContext(), "download_values")
        )
    }

    object name {
        const val DOWNLOAD_LIST_FRAGMENT = "DownloadListFragment"
    }

    inner class DownloadListAdapter(settingItems: Array<String>) : SettingAdapter(settingItems) {

        override fun onBindViewHolder(holder: SettingHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            with(holder.itemView) {
                // Every row gets the same red download icon, loaded by Glide into settingIV.
                Glide.with(activity!!)
                        .load(R.drawable.ic_download_red)
                        .centerInside()
                        .into(findViewById<ImageView>(R.id.settingIV))

                val downloadLyt = findViewById<LinearLayout>(R.id.downloadLyt)
                // This is a var so the click lambda can assign it. Each position in the outer
                // branch has a matching case, so it is set before startDownload.
                var downloadModel: FileModel? = null
                when (position) {
                    // Rows with their own download button
                    3, 8, 9, 10, 11 -> {
                        // The row itself opens nothing, also when its holder last showed a category.
                        setOnClickListener(null)
                        val name = settingItems!![position]
                        // Rows already recorded in downloadPositions keep their button hidden when
                        // rebound, so this list cannot start the same download twice.
                        if (downloadPositions?.contains(position)!!) {
                            downloadLyt.visibility = View.GONE
                        } else {
                            downloadLyt.visibility = View.VISIBLE
                        }
                        downloadLyt.setOnClickListener {
                            // When offline, the tap does nothing: the button stays visible and
                            // nothing is recorded.
                            if (Tools.isNetworkOnline(activity)) {
                                // The button is hidden and the position recorded before the model
                                // is built, so a second tap cannot reach this branch.
                                downloadLyt.visibility = View.GONE
                                downloadPositions?.add(position)
                                when (position) {
                                    // Position 3 uses the id "tafser_audio", the type "mp3" and
                                    // the "tafser_audio" string as its label rather than the row's
                                    // name.
                                    3 -> downloadModel = FileModel("tafser_audio",
                                            "https://api.downloads.example/Extra/Quran/Tafser/Audio/3/{000}.mp3",
                                            DownloadUtils.TAFSER_AUDIO_STORAGE_PATH,
                                            StringUtils.getString(requireContext(), "tafser_audio"),
                                            "mp3")
                                    // Positions 8 to 11 share the id "tafser", the type "db" and
                                    // the row's own label. They differ only in URL, storage path
                                    // and indexType, which is 2 only for position 9.
                                    8 -> downloadModel = FileModel("tafser",
                                            "https://api.downloads.example/api/DownloadData/nzolsura/1.db",
                                            DownloadUtils.NZOLSURA_STORAGE_PATH,
                                            name, "db").apply {
                                        indexType = 1
                                    }
                                    9 -> downloadModel = FileModel("tafser",
                                            "https://api.downloads.example/api/DownloadData/maanee/2.db",
                                            DownloadUtils.MAANEE_STORAGE_PATH,
                                            name, "db").apply {
                                        indexType = 2
                                    }
                                    10 -> downloadModel = FileModel("tafser",
                                            "https://api.downloads.example/api/DownloadData/erab/1.db",
                                            DownloadUtils.ERAB_STORAGE_PATH,
                                            name, "db").apply {
                                        indexType = 1
                                    }
                                    11 -> downloadModel = FileModel("tafser",
                                            "https://api.downloads.example/api/DownloadData/Virtue/1.db",
                                            DownloadUtils.VIRTUE_STORAGE_PATH,
                                            name, "db").apply {
                                        indexType = 1
                                    }
                                }
                                // The first argument is passed as null for every row in this list.
                                startDownload(null, downloadModel!!)
                            }
                        }
                    }
                    else -> {
                        downloadLyt.visibility = View.GONE
                        // Category rows set the header to their own label before opening the
                        // detail fragment.
                        setOnClickListener {
                            settingItems?.let { setHeader(it[position]) }
                            val fragment = DownloadFragment.newInstance(position)
                            // The fragment is launched only when newInstance returns a non-null
                            // fragment.
                            fragment?.let {
                                launchFragment(fragment, name.DOWNLOAD_LIST_FRAGMENT, "DownloadFragment")
                            }
                        }
                    }
                }
            }
        }
    }
}
