/*
 * Shows a story as swipeable pages with audio. onCreate fills the inherited audio fields from the
 * parcelled Story, then binds views and initialises them. Initialising starts the page fetch
 * through ItemController, and then listeners are attached. The fetch answers through the
 * FetchItemListener callbacks. onFetchItemComplete parses the pages, builds the track list, may
 * cache the JSON, and only then installs the pager adapter and counter. Navigation, sharing and
 * the end-of-story test all index storyPages by the pager's current item.
 */
package com.pellelix.islamic.activities.texts

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.TextsActivity
import com.pellelix.islamic.adapters.ViewPagerAdapter
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.controller.FetchItemListener
import com.pellelix.islamic.controller.ItemController
import com.pellelix.islamic.fragments.dialog.TestFragment
import com.pellelix.islamic.models.Story
import com.pellelix.islamic.models.StoryPage
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools
import org.json.JSONException
import org.json.JSONObject

class StoryActivity : TextsActivity(), FetchItemListener {

    @JvmField
    var storyPages: ArrayList<StoryPage>? = null
    private var story: Story? = null
    private var id: Int = 0
    /**
     * Stays 0 until pages load.
     */
    private var pagesNum: Int = 0
    private var curPageTV: TextView? = null
    private var prevTV: TextView? = null
    private var nextTV: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_story)

        // The intent must carry a Story under "story", because getStoryPages dereferences it with
        // !!.
        story = intent.extras?.getParcelable("story")
        name = story?.title
        server = "QuranStories/downloadAudio"
        text_type = "story"
        // Each story has its own audio folder, e.g. story id 7 gives STORY_STORAGE_PATH followed
        // by "7".
        audioStoragePath = DownloadUtils.STORY_STORAGE_PATH + story?.id

        bindViews()
        initViews()
        handelListener()
    }

    private fun getStoryPages() {
        // Keeps the id for the cache paths built in onFetchItemComplete.
        id = story!!.id
        ItemController(
            this
        ).fetch(
            this, APIClient.getClient().getStories(id, PrefUtils.getAppLanguageID(ctx)),
            DownloadUtils.STORY_STORAGE_PATH, "" + id, 0, 0
        )
    }

    override fun bindViews() {
        super.bindViews()
        curPageTV = findViewById(R.id.curPageTV)
        prevTV = findViewById(R.id.prevTV)
        nextTV = findViewById(R.id.nextTV)
    }

    /**
     * The fetch starts last, after bindViews has found the views its callbacks update.
     */
    override fun initViews() {
        super.initViews()
        prevTV?.text = StringUtils.getString(this, "previous")
        nextTV?.text = StringUtils.getString(this, "next")

        headerTV?.text = story?.title
        getStoryPages()
    }

    override fun handelListener() {
        super.handelListener()

        mPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // position is zero-based, so position 0 shows page 1 of pagesNum and hides the
                // previous button.
                val cur = position + 1
                curPageTV?.text = Tools.getNum(cur) + "/" + Tools.getNum(pagesNum)
                prevTV!!.visibility = if (cur == 1) View.GONE else View.VISIBLE
                changeMediaPos()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // The fourth menu image shares the current page's text as plain text, with HTML tags
        // stripped by Html.fromHtml.
        menuImg!![3].setOnClickListener {
            val cur = mPager!!.currentItem
            Tools.shareText(Html.fromHtml(storyPages!![cur].text).toString(), act)
        }

        // Before pages load this does nothing. On the last page, where cur equals size - 1, it
        // opens TestFragment for this story instead of advancing.
        nextTV?.setOnClickListener {
            val cur = mPager?.currentItem
            if (storyPages != null) {
                if (cur!! < storyPages!!.size - 1) {
                    mPager?.currentItem = cur + 1
                } else {
                    // Last page reached: open the test for this story
                    val dialog = TestFragment()

                    dialog.arguments = Bundle().apply {
                        putInt("objectId", story!!.id)
                        putString("objectTitle", story?.title)
                        putString("type", "story")
                    }

                    dialog.show(supportFragmentManager, "TestFragment11")
                }
            }
        }
        prevTV?.setOnClickListener {
            val cur = mPager!!.currentItem
            if (cur > 0) {
                mPager!!.currentItem = cur - 1
            }
        }
    }

    override fun onFetchItemProgress() {
        progress?.visibility = View.VISIBLE
        menuImgLayout?.visibility = View.GONE
    }

    override fun onFetchItemError(errorMsg: String) {
        progress?.visibility = View.GONE
    }

    override fun onFetchItemComplete(item: JSONObject) {
        progress?.visibility = View.GONE
        try {
            val pagesJSONArray = item.getJSONArray("pages")

            val gson = Gson()

            val listType = object : TypeToken<List<StoryPage>>() {}.type
            storyPages = ArrayList()
            storyPages?.addAll(gson.fromJson(pagesJSONArray.toString(), listType))

            try {
                // Replaces the fixed server path set in onCreate with the first page's audioUrl.
                // An empty page list leaves it unchanged.
                server = storyPages!![0].audioUrl
            } catch (e: IndexOutOfBoundsException) {
            }

            tracks = ArrayList()
            // Tracks follow page order, so track i belongs to page i. audioName!! throws if any
            // page lacks one.
            for (i in storyPages!!.indices)
                tracks?.add(storyPages!![i].audioName!!)

            menuImgLayout?.visibility = View.VISIBLE
            // Cache the fetched story locally if its folder exists but the file is missing
            if (DownloadUtils.checkPermission(this)
                && DownloadUtils.isFileExists(
                    DownloadUtils.STORY_STORAGE_PATH + id,
                    this
                )
            ) {
                // The JSON is saved only when the story folder exists and its file is missing. For
                // id 7, this checks folder path + "7/7" and writes the item JSON as file "7" in
                // folder path + "7".
                if (!DownloadUtils.isFileExists(
                        DownloadUtils.STORY_STORAGE_PATH + id + "/" + id, this
                    )
                )
                    DownloadUtils.saveFile(
                        DownloadUtils.STORY_STORAGE_PATH + id,
                        "$id", item.toString()
                    )
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // No pages to show: the screen stays as on a failed fetch.
            return
        }

        // This is reached only after a successful parse, so a JSONException leaves the pager
        // without an adapter.
        myPagesAdapter = ViewPagerAdapter(supportFragmentManager, language, "story", storyPages!!.size)

        mPager?.adapter = myPagesAdapter

        // Keeps one page built on each side of the visible one.
        mPager?.offscreenPageLimit = 1
        dotsIndicator?.attachToViewPager(mPager)

        pagesNum = storyPages?.size!!
        // The counter starts at page 1 because a new adapter shows the first page, and previous is
        // hidden to match the onPageSelected rule.
        curPageTV?.text = "01" + "/" + Tools.getNum(pagesNum)
        prevTV?.visibility = View.GONE
    }
}
