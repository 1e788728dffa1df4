/*
 * Lists stories and downloads a whole story, meaning its JSON plus every page's audio and image,
 * when a row is tapped. The list lives on the activity (act.stories), so a later visit reuses it.
 * When that list is empty, story names are fetched for the app language and the list is built in
 * onFetchDataComplete. A tap fetches the full story through ItemController. Its callback,
 * onFetchItemComplete, saves the raw JSON, turns every page into two FileModels and hands them to
 * startDownload as one batch. The pdView spinner is shown while either fetch is running and hidden
 * when it ends or fails.
 */
package com.pellelix.islamic.fragments.setting.download.categories

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.R
import com.pellelix.islamic.adapters.DownloadAdapter
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.controller.FetchDataListener
import com.pellelix.islamic.controller.FetchItemListener
import com.pellelix.islamic.controller.ItemController
import com.pellelix.islamic.controller.ListController
import com.pellelix.islamic.fragments.setting.download.DownloadFragment
import com.pellelix.islamic.models.FileModel
import com.pellelix.islamic.models.Story
import com.pellelix.islamic.models.StoryPage
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.Tools

import org.json.JSONException
import org.json.JSONObject

class DownloadStoriesFragment : DownloadFragment(), FetchDataListener<Story> {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var stories = act?.stories
        // A null or empty cached list triggers a fetch. Any non-empty list is reused without
        // asking the server again.
        if (stories == null || stories.isEmpty()) {
            val listController = ListController(this)
            // The TypeToken keeps the generic List<Story> type at runtime so that Gson can build
            // Story elements.
            val listType = object : TypeToken<List<Story?>?>() {}.type
            listController.fetch(requireActivity(),
                listType,
                APIClient.getClient().storiesName(PrefUtils.getAppLanguageID(act)),
                DownloadUtils.STORY_STORAGE_PATH
            )
        } else {
            initList()
        }
    }

    override fun initList() {
        super.initList()
        view?.findViewById<RecyclerView>(R.id.myRV)?.adapter = DownloadStoryAdapter()
    }

    override fun onFetchDataProgress() {
        view!!.findViewById<SpinKitView>(R.id.pdView).visibility = View.VISIBLE
    }

    override fun onFetchDataError() {
        view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE
    }

    /**
     * The list is stored even when data is null. In that case getItemCount returns 0 and the list
     * shows no rows.
     */
    override fun onFetchDataComplete(data: ArrayList<Story>?, page: Int) {
        view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE
        if (act != null) {
            act!!.stories = data
        }
        initList()
    }

    inner class DownloadStoryAdapter : DownloadAdapter(), FetchItemListener {
        /**
         * The adapter is its own FetchItemListener, so the item fetch reports back to the
         * onFetchItem methods below.
         */
        var itemController: ItemController? = ItemController(this)
        override fun getItemCount(): Int {
            return if (act != null && act!!.stories != null) act!!.stories!!.size else 0
        }

        override fun onBindViewHolder(holder: DownloadHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val itemView = holder.itemView

            // Set Title
            val story = act?.stories?.get(position)
            itemView.findViewById<TextView>(R.id.titleTV).text = story?.title
            val storyID = story?.id
            val layout = itemView.findViewById<LinearLayout>(R.id.downloadLyt)

            // Set Download Button
            val isExist = if (downloadPositions != null) downloadPositions!!.contains(position) else null
            // Visibility is set on both branches, so a recycled holder shows the button again for
            // a position that has not been downloaded.
            if (isExist!!) layout.visibility = View.GONE else layout.visibility = View.VISIBLE
            layout.setOnClickListener {
                if (Tools.isNetworkOnline(activity)) {
                    // The position is recorded and the button hidden before the fetch starts. A
                    // later rebind therefore keeps the row hidden even while the story JSON is
                    // still loading.
                    if (downloadPositions != null) downloadPositions!!.add(position)
                    layout.visibility = View.GONE
                    itemController?.fetch(activity!!,
                        APIClient.getClient().getStories(storyID!!, PrefUtils.getAppLanguageID(act)),
                        DownloadUtils.STORY_STORAGE_PATH,
                        storyID.toString(),
                        0, 0
                    )
                }
            }
        }

        override fun onFetchItemProgress() {
            view!!.findViewById<SpinKitView>(R.id.pdView).visibility = View.VISIBLE
        }

        override fun onFetchItemError(errorMsg: String) {
            view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE
        }

        /**
         * getJSONArray, getString and getInt throw JSONException when "pages", "title" or "id" is
         * missing, so none of the files would be downloaded.
         */
        @Throws(JSONException::class)
        override fun onFetchItemComplete(item: JSONObject) {
            val pagesJA = item.getJSONArray("pages")
            val storyTitle = item.getString("title")
            val fileModels = ArrayList<FileModel>()
            val storyID = item.getInt("id")
            // The raw story JSON is saved first, in folder STORY_STORAGE_PATH + id with the id as
            // its name. For example, id 12 is saved as "12" inside the path ending in "12". The
            // page files go into that same folder.
            DownloadUtils.saveFile(DownloadUtils.STORY_STORAGE_PATH + storyID, storyID.toString(), item.toString())
            val gson = Gson()
            val type = object : TypeToken<StoryPage?>() {}.type
            val pageLength = pagesJA.length()
            // Each page adds two models, its audio and then its image. Three pages give six models
            // in the order audio1, image1, audio2, image2, audio3, image3.
            for (k in 0 until pageLength) {
                val pageJO = pagesJA.getJSONObject(k)
                val storyPage = gson.fromJson<StoryPage>(pageJO.toString(), type)
                val pageID = storyPage.id

                // Get Audio Model
                val audioServer = "https://api.media-host.example/" + storyPage.audioPath!!
                val audioPath = DownloadUtils.STORY_STORAGE_PATH + storyID
                val audioName = storyPage.audioName!!
                val audioModel = FileModel(audioServer, audioPath, storyTitle, audioName)
                // The audio and image of a page share the same indexType, the page id, so the two
                // files can be matched to one page.
                audioModel.indexType = pageID
                fileModels.add(audioModel)

                // Get Image Model
                val imageServer = "https://api.media-host.example/" + storyPage.imagePath!!
                val imagePath = DownloadUtils.STORY_STORAGE_PATH + storyID
                val imageName = storyPage.imageName!!
                val imageModel = FileModel(imageServer, imagePath, storyTitle, imageName)
                imageModel.indexType = pageID
                fileModels.add(imageModel)
            }
            // All pages go to startDownload in one call, not one call per page.
            startDownload(fileModels)
            // The spinner is hidden only after startDownload has been called with the batch.
            view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE
        }
    }
}
