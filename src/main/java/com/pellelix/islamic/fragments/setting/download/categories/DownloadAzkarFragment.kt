/*
 * Offers azkar categories for download in two fetch stages. First the category list is taken from
 * act.azkarCategorys, or fetched by a ListController when that list is missing or empty, then
 * stored on the activity before the adapter is attached. The adapter is itself the listener for
 * the second stage. Tapping a category fetches that category's azkar through the adapter's own
 * controller. On completion the adapter builds one FileModel for each item that has a sound path
 * and passes the whole batch to startDownload. Both stages show and hide the same pdView spinner.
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
import com.pellelix.islamic.models.Azkar
import com.pellelix.islamic.models.AzkarCategory
import com.pellelix.islamic.models.FileModel
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.Tools

class DownloadAzkarFragment : DownloadFragment(), FetchDataListener<AzkarCategory> {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (act?.azkarCategorys.isNullOrEmpty()) {
            ListController(this).fetch(
                requireActivity(),
                object : TypeToken<List<AzkarCategory?>?>() {}.type,
                APIClient.getClient().azkarCat(PrefUtils.getAppLanguageID(act)),
                DownloadUtils.AZKAR_STORAGE_PATH
            )
        } else {
            initList()
        }
    }

    override fun initList() {
        super.initList()
        view?.findViewById<RecyclerView>(R.id.myRV)?.adapter = DownloadAzkarAdapter()
    }

    override fun onFetchDataProgress() {
        /// show loading animation
        requireView().findViewById<SpinKitView>(R.id.pdView).visibility = View.VISIBLE
    }

    override fun onFetchDataError() {
        view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE

    }

    override fun onFetchDataComplete(data: ArrayList<AzkarCategory>?, page: Int) {
        /// hide loading animation
        view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE
        // The categories are kept on the activity, so returning to this screen shows them again
        // without a new request.
        act?.azkarCategorys = data
        initList()

    }


    /**
     * The adapter receives the per-category azkar callbacks, separate from the fragment's own
     * category callbacks.
     */
    inner class DownloadAzkarAdapter : DownloadAdapter(),FetchDataListener<Azkar> {
        override fun getItemCount(): Int {
            return act?.azkarCategorys?.size ?: 0
        }

        override fun onBindViewHolder(holder: DownloadHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val it = holder.itemView
            // Each row is one category; its id decides which azkar are fetched and the folder they
            // are saved in.
            val category = act?.azkarCategorys?.get(position)
            /// set name
            it.findViewById<TextView>(R.id.titleTV).text = category?.title
            val categoryId = category?.id
            val layout = it.findViewById<LinearLayout>(R.id.downloadLyt)
            layout.setOnClickListener {
                if (Tools.isNetworkOnline(activity)) {
                    downloadPositions?.add(position)
                    layout.visibility = View.GONE

                    // azkarController is set when the adapter is constructed, so it already exists
                    // by the time a click arrives. The storage path is the azkar path with the
                    // category id appended; category 7 gives AZKAR_STORAGE_PATH + "7". A null
                    // category id throws.
                    azkarController?.fetch(activity!!,
                            object : TypeToken<List<Azkar?>?>() {}.type,
                            APIClient.getClient().getAzkar(categoryId!!, PrefUtils.getAppLanguageID(requireActivity())),
                            DownloadUtils.AZKAR_STORAGE_PATH + categoryId
                    )

                }
            }

            // The hidden state is set again on every bind, so recycled rows don't keep another
            // category's state.
            if (downloadPositions?.contains(position)!!) {
                layout.visibility = View.GONE
            } else {
                layout.visibility = View.VISIBLE
            }
        }


        //// the following methods we use to fetch azkar
        var azkarController: ListController<Azkar>? = ListController(this)

        override fun onFetchDataProgress() {
            // This spinner is the same one the fragment uses for the category fetch.
            requireView().findViewById<SpinKitView>(R.id.pdView).visibility = View.VISIBLE
        }

        override fun onFetchDataError() {
            view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE

        }

        override fun onFetchDataComplete(data: ArrayList<Azkar>?, page: Int) {
            // A null result starts no download; the spinner is still hidden below.
            data?.apply {
                startDownload(ArrayList<FileModel>().apply {
                    // The folder comes from the first item's category id and is used for every
                    // file in the batch; an empty list runs no loop iterations and passes an empty
                    // batch.
                    val azkarCategoryId = data.getOrNull(0)?.azkarCategoryId
                    for (i in 0 until data.size) {
                        data[i].apply {
                            // Items with a null or empty soundPath are skipped; 5 items of which 2
                            // lack sound produce 3 FileModels.
                            if (!soundPath.isNullOrEmpty())
                                // The download URL is the fixed host followed by soundPath, and
                                // indexType carries the item id. A null azkarCategoryName or
                                // soundName throws.
                                add(FileModel("https://api.sample-host.example/" + soundPath,
                                        DownloadUtils.AZKAR_STORAGE_PATH + azkarCategoryId,
                                        azkarCategoryName!!, soundName!!).also { model ->
                                    model.indexType = id
                                })



                        }
                    }
                })
            }
            // The spinner is hidden right after startDownload is called, not when the files finish
            // downloading.
            view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE

        }




    }



}
