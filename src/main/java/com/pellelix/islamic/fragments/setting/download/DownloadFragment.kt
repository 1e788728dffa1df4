package com.pellelix.islamic.fragments.setting.download

import android.content.Intent

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pellelix.islamic.R
import com.pellelix.islamic.activities.SettingActivity
import com.pellelix.islamic.fragments.SettingFragment
import com.pellelix.islamic.fragments.setting.download.categories.DownloadAyahRecListFragment
import com.pellelix.islamic.fragments.setting.download.categories.DownloadAzkarFragment
import com.pellelix.islamic.fragments.setting.download.categories.DownloadMofserFragment
import com.pellelix.islamic.fragments.setting.download.categories.DownloadMoshufListFragment
import com.pellelix.islamic.fragments.setting.download.categories.DownloadStoriesFragment
import com.pellelix.islamic.fragments.setting.download.categories.DownloadSuraRecListFragment
import com.pellelix.islamic.fragments.setting.download.categories.DownloadTranslationsFragment
import com.pellelix.islamic.models.FileModel
import com.pellelix.islamic.services.DownloadService
import com.pellelix.islamic.utils.DownloadUtils

/**
 * Base of the download screens: the list on myRV, the host's cached lists through act, and the
 * rows whose download has started.
 */
open class DownloadFragment : SettingFragment() {

    val act: SettingActivity?
        get() = activity as SettingActivity?

    var downloadPositions: ArrayList<Int>? = ArrayList()

    open fun initList() {
        view?.findViewById<RecyclerView>(R.id.myRV)?.layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
    }

    /**
     * One file, or for type "sura" one file for each sura number in the comma list suras.
     */
    fun startDownload(suras: String?, fileModel: FileModel) {
        val intent = Intent(activity, DownloadService::class.java)
        intent.putExtra(DownloadUtils.FILE_MODEL, fileModel)
        intent.putExtra("sura_list", suras)
        activity?.startService(intent)
    }

    /**
     * A batch of no files starts nothing; nor does one that arrives once the screen is closed.
     */
    fun startDownload(fileModels: ArrayList<FileModel>) {
        if (fileModels.isEmpty()) return
        val intent = Intent(activity ?: return, DownloadService::class.java)
        intent.putParcelableArrayListExtra(DownloadUtils.FILES_MODEL, fileModels)
        activity?.startService(intent)
    }

    companion object {
        /**
         * The screen for a row of "download_values"; rows 3 and 8 to 11 download in place and have
         * none.
         */
        fun newInstance(position: Int): DownloadFragment? {
            return when (position) {
                0 -> DownloadSuraRecListFragment()
                1 -> DownloadAyahRecListFragment()
                2 -> DownloadAzkarFragment()
                4 -> DownloadMoshufListFragment()
                5 -> DownloadMofserFragment()
                6 -> DownloadTranslationsFragment()
                7 -> DownloadStoriesFragment()
                else -> null
            }
        }
    }
}
