/*
 * Shows a full-screen dialog with a grid of clips, sites or stories, chosen by the "type"
 * argument. onCreate reads the arguments, the language id and the saved user's opened clip ids.
 * onCreateView binds the views and starts loading. Clips and sites come from Retrofit calls parsed
 * with Gson, and stories come through ListController, which calls back the FetchDataListener
 * methods. Each loader fills gridItems in the same order as its source list, then calls initGrid,
 * and the click listener uses the grid position to index that same source list.
 */
package com.pellelix.islamic.fragments.dialog

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.Pulse
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.ClipsActivity
import com.pellelix.islamic.activities.MainActivity
import com.pellelix.islamic.activities.SitesActivity
import com.pellelix.islamic.activities.competition.AuthActivity
import com.pellelix.islamic.activities.texts.StoryActivity
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.controller.FetchDataListener
import com.pellelix.islamic.controller.ListController
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.helpers.ExpandableHeightGridView
import com.pellelix.islamic.models.Competition
import com.pellelix.islamic.models.ShiekhClip
import com.pellelix.islamic.models.Story
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools
import org.json.JSONException
import retrofit2.Call
import retrofit2.Response
import java.io.IOException

class GridFragment : DialogFragment(), FetchDataListener<Story> {
    private var closeImg: ImageView? = null
    private var myGrid: ExpandableHeightGridView? = null
    private lateinit var gridAdapter: ClipGridAdapter
    /**
     * One entry per loaded item, in source-list order. It is rebuilt on every load and only read
     * by the adapter, which initGrid creates after the array is assigned.
     */
    private lateinit var gridItems: Array<GridItem?>
    /**
     * Host activity. It supplies the Glide options, the alert popup and the audio-service stop
     * used by the story click.
     */
    private var ctx: BaseActivity? = null
    /**
     * Stays -1 until onCreate reads it from preferences. For clips and sites, -1 selects the
     * untranslated name and any other value selects nameTranslate.
     */
    private var languageId = -1
    /**
     * "clips" and "sites" are handled explicitly, and any other value loads stories. The adapter
     * only draws an image for "stories" among those other values.
     */
    private var type: String? = null
    /**
     * "params" switches clips to the paramsClips endpoint and turns off watched-list tracking on
     * click.
     */
    private var clipsType: String? = null
    private var progress: ProgressBar? = null
    private var txtImg: ImageView? = null
    private var shiekhClips: ArrayList<ShiekhClip>? = null
    private var stories: ArrayList<Story>? = null
    private var sites: ArrayList<Competition>? = null
    /**
     * Ids of clips the user has opened. It starts from the saved user and grows through
     * saveToWatchedList.
     */
    private var openedClipsIdList: ArrayList<Int>? = null


    /**
     * One grid cell: display title, full image URL and the badge number. The badge is hidden when
     * the number is 0.
     */
    data class GridItem(val title: String, val img: String, val nonWatchedItemsCount: Int) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar)
        // The host must be a MainActivity or an AuthActivity. The fallback cast runs only after
        // the MainActivity cast fails.
        ctx = try {
            activity as MainActivity?
        } catch (e: ClassCastException) {
            activity as AuthActivity?
        }
        type = arguments?.getString("type")
        clipsType = arguments?.getString("clips_type")
        languageId = PrefUtils.getAppLanguageID(ctx)
        val user = PrefUtils.getCurrentUser(ctx)
        openedClipsIdList = user?.openedClipsIdList

    }


    /**
     * bindViews must run before initViews, because the loaders write into txtImg, progress and
     * myGrid.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.fragment_glid, container, false)
        bindViews(v)
        initViews()
        handelListener()

        return v
    }

    private fun initViews() {
        // Clips and stories set a header image before loading; sites load without one.
        if (type == "clips") {
            Glide.with(ctx!!)
                    .load(R.drawable.clips_text).apply(ctx!!.options)
                    .into(txtImg!!)
            getClips()

        } else if (type == "sites") {
            getSites()
        } else {
            Glide.with(ctx!!)
                    .load(R.drawable.story_text).apply(ctx!!.options)
                    .into(txtImg!!)
            getStories()
        }
    }


    private fun getClips() {
        // When offline, nothing is requested. An alert is shown instead, and its hide button
        // closes both the popup and this dialog.
        if (Tools.isNetworkOnline(ctx)) {
            var call = APIClient.getClient().sheikhClips(languageId)
            // Only one call is enqueued. For "params" the paramsClips call replaces the
            // sheikhClips one before enqueue.
            if(clipsType == "params") {
                call = APIClient.getClient().paramsClips(languageId)
            }

            call.enqueue(object : retrofit2.Callback<JsonElement> {
                override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                    if (response.isSuccessful) {
                        // The JSON body is turned back into text and parsed as a list of
                        // ShiekhClip.
                        val str = response.body().toString()
                        val gson = Gson()
                        val type = object : TypeToken<List<ShiekhClip>>() {

                        }.type
                        shiekhClips = ArrayList()
                        shiekhClips?.addAll(gson.fromJson(str, type))
                        val size = shiekhClips!!.size
                        gridItems = arrayOfNulls(size)
                        // Ids are collected in list order so that the database result lines up
                        // with shiekhClips by index.
                        val piecesIds = ArrayList<Int>()
                        for (i in 0 until size) {
                            val piece = shiekhClips!![i]
                            piecesIds.add(piece.id)
                        }
                        // The result is read by the same index as the clips. Each badge is
                        // audioCount plus videoCount minus this value: 3 audio, 2 video and a
                        // stored 1 give a badge of 4.
                        val nonWatchedIndividualNum = DatabaseAccess.getInstance(ctx!!, null).getRecitation(piecesIds)
                        for (i in 0 until size) {

                            val clip: ShiekhClip? = shiekhClips!![i]
                            // The image URL is the fixed base followed by the clip's imagePath.
                            gridItems[i] = GridItem(if (languageId != -1) clip!!.nameTranslate!! else clip!!.name!!, "http://api.app-content.example/" + clip.imagePath, (clip.audioCount + clip.videoCount) - nonWatchedIndividualNum[i])
                        }

                        initGrid(2)

                    } else {
                        // A non-success response is only logged. The grid is not built, so the
                        // dialog stays empty.
                        try {
                            val error = response.errorBody()!!.string()
                            Log.d(TAG_GRID, "error $error")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Log.d(TAG_GRID, "error $e")
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                    }

                    // The spinner is hidden on success and on error; onFailure hides it too and
                    // leaves the grid empty.
                    progress?.visibility = View.GONE
                }

                override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                    progress?.visibility = View.GONE
                }
            })
        } else {
            ctx?.showAlert(StringUtils.getString(requireContext(), "enable_wifi"), false)
            ctx?.popupHideBtn?.setOnClickListener {
                ctx?.popup?.dismiss()
                dismiss()

            }
        }
    }

    /**
     * Same flow as getClips, but for sites: one column, no header image and a badge of 0 for every
     * item.
     */
    private fun getSites() {
        if (Tools.isNetworkOnline(ctx)) {
            APIClient.getClient().sites(languageId).enqueue(object : retrofit2.Callback<JsonElement> {
                override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                    if (response.isSuccessful) {
                        val str = response.body().toString()
                        val gson = Gson()
                        val type = object : TypeToken<List<Competition>>() {

                        }.type
                        sites = ArrayList()
                        sites?.addAll(gson.fromJson(str, type))
                        val size = sites!!.size
                        gridItems = arrayOfNulls(size)
                        for (i in 0 until size) {
                            // The name choice matches getClips: -1 uses name, and any other
                            // language id uses nameTranslate.
                            gridItems[i] = GridItem(if (languageId == -1) sites!![i].name!! else sites!![i].nameTranslate!!, "http://api.app-content.example/" + sites!![i].imagePath, 0)
                        }

                        initGrid(1)
                    } else {
                        try {
                            val error = response.errorBody()!!.string()
                            Log.d(TAG_GRID, "error $error")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Log.d(TAG_GRID, "error $e")
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                    }

                    progress?.visibility = View.GONE
                }

                override fun onFailure(call: Call<JsonElement>, t: Throwable) {


                    progress?.visibility = View.GONE
                }
            })
        } else {
            ctx?.showAlert(StringUtils.getString(requireContext(), "enable_wifi"), false)
            ctx?.popupHideBtn?.setOnClickListener {
                ctx?.popup?.dismiss()
                dismiss()

            }
        }
    }

    /**
     * Does nothing if the fragment is detached. Otherwise ListController fetches the story list
     * with this fragment as listener, and the results arrive in onFetchDataComplete.
     */
    private fun getStories() {
        val activity = activity
        if (activity != null) {
            val listController = ListController<Story>(this)
            val type = object : TypeToken<List<Story?>?>() {}.type
            listController.fetch(activity, type, APIClient.getClient().storiesName(languageId), DownloadUtils.STORY_STORAGE_PATH)
        }
    }

    private fun bindViews(v: View) {
        closeImg = v.findViewById(R.id.closeBtnImg)
        myGrid = v.findViewById(R.id.clipsGrid)
        txtImg = v.findViewById(R.id.TxtImg)
        progress = v.findViewById(R.id.spin_kit)
        // A black Pulse animation replaces the ProgressBar's default indeterminate drawable.
        val wave: Sprite = Pulse()
        wave.color = Color.BLACK
        progress?.indeterminateDrawable = wave
    }

    /**
     * A new adapter is created on each load, so it always reads the current gridItems array.
     */
    private fun initGrid(columnNum: Int) {

        myGrid?.numColumns = columnNum
        // Clips and stories use 2 columns; sites use 1.
        gridAdapter = ClipGridAdapter()
        myGrid?.adapter = gridAdapter
        // Turns on the ExpandableHeightGridView expanded mode before the grid is shown.
        myGrid?.isExpanded = true
    }

    /**
     * getItem returns null and getItemId returns 0, so clicks rely only on the position.
     */
    private inner class ClipGridAdapter : BaseAdapter() {
        private val inflter: LayoutInflater = LayoutInflater.from(ctx)
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            return gridItems.size
        }

        @SuppressLint("ViewHolder")
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {

            // A new row is inflated on every call, and the recycled view argument is not used.
            val view = inflter.inflate(R.layout.item_main, viewGroup, false)
            val iconLayout = view.findViewById<RelativeLayout>(R.id.iconLyt33)
            val icon2 = view.findViewById<ImageView>(R.id.icon_2)
            val icon3 = view.findViewById<ImageView>(R.id.icon_3)
            val iconRLayout = view.findViewById<RelativeLayout>(R.id.iconRLayout)
            val imageLayout = view.findViewById<RelativeLayout>(R.id.iconLayout_2)
            val newNumTV = view.findViewById<TextView>(R.id.newNumTV2)
            val title = view.findViewById<TextView>(R.id.item)
            val item: GridItem? = gridItems[i]
            // Each type hides the default icon layout and shows its own image container:
            // iconRLayout with icon2 for clips, iconLayout_2 with icon3 for stories and sites.
            if (this@GridFragment.type == "clips") {
                iconLayout.visibility = View.GONE
                iconRLayout.visibility = View.VISIBLE


                // A count of 0 hides the badge. Any other count is shown after passing through
                // Tools.converNumToArabic.
                if (item?.nonWatchedItemsCount == 0) {
                    newNumTV.visibility = View.GONE
                } else {
                    newNumTV.visibility = View.VISIBLE
                    newNumTV.text = Tools.converNumToArabic(item?.nonWatchedItemsCount.toString(), false)
                }



                // The clip placeholder shows while loading and also when the image fails; all disk
                // caching is on, at high priority.
                val options = RequestOptions()
                        .placeholder(R.drawable.ic_item_clip)
                        .error(R.drawable.ic_item_clip)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH)

                Glide.with(ctx!!)
                        .load(item?.img)
                        .apply(options)
                        .into(icon2)


            } else if (this@GridFragment.type == "stories") {

                iconLayout.visibility = View.GONE
                imageLayout.visibility = View.VISIBLE
                val options = RequestOptions()
                        .placeholder(R.drawable.ic_story_defualt)
                        .error(R.drawable.ic_story_defualt)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH)

                Glide.with(ctx!!)
                        .load(item?.img)
                        .apply(options)
                        .centerCrop()
                        .into(icon3)


            } else if (this@GridFragment.type == "sites") {
                iconLayout.visibility = View.GONE
                imageLayout.visibility = View.VISIBLE
                val options = RequestOptions()
                        .placeholder(R.drawable.ic_story_defualt)
                        .error(R.drawable.ic_story_defualt)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH)
                // Adds 145 px of left and right margin to the site image.
                setMargins(icon3, 145)

                Glide.with(ctx!!)
                        .load(item?.img)
                        .apply(options)
                        .centerCrop()
                        .into(icon3)
            }
            title.text = item?.title
            return view
        }

    }

    /**
     * Adds the id only once. When the id is new, the list is written into the saved user and
     * persisted; a repeated id causes no write.
     */
    private fun saveToWatchedList(shiekhId: Int) {
        val user = PrefUtils.getCurrentUser(ctx)
        if (openedClipsIdList == null) {
            openedClipsIdList = ArrayList<Int>()
        }
        if (!openedClipsIdList!!.contains(shiekhId)) {
            openedClipsIdList?.add(shiekhId)
            user?.openedClipsIdList = openedClipsIdList
            PrefUtils.setCurrentUser(user, ctx)
        }

    }

    /**
     * Set Listener Using Lambda Expression
     */
    private fun handelListener() {
        // The close button dismisses the dialog directly.
        closeImg?.setOnClickListener { dialog?.dismiss() }
        // The position indexes the source list for the current type: shiekhClips, sites or
        // stories.
        myGrid?.setOnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
            if (this.type == "clips") {
                val clip = shiekhClips!![position]
                // Params clips are opened without being recorded as watched.
                if(clipsType!="params") {
                    saveToWatchedList(clip.id)
                    gridAdapter.notifyDataSetChanged()
                }

                // The intent carries the clip and the clipsType, so ClipsActivity gets the same
                // mode.
                val intent = Intent(ctx, ClipsActivity::class.java)
                intent.putExtra("clips", clip)
                intent.putExtra("clips_type", clipsType);
                startActivity(intent)

            } else if (this.type == "sites") {
                val intent = Intent(ctx, SitesActivity::class.java)
                // Passes the site's typeId and its untranslated name, whatever the language.
                intent.putExtra("type", sites!![position].typeId)
                intent.putExtra("content", sites!![position].name);

                startActivity(intent)
            } else {
                // Running audio services are stopped before a story opens.
                ctx?.stopAllAudioServices()
                val intent = Intent(ctx, StoryActivity::class.java)
                val story = stories!![position]
                intent.putExtra("story", story)
                startActivity(intent)
            }

        }
    }

    /**
     * Runs only when the view has margin layout params. The change is posted to the view's queue,
     * applied to both sides and followed by a layout request.
     */
    private fun setMargins(view: View, left: Int) {
        if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            view.post(Runnable {
                val p = view.layoutParams as ViewGroup.MarginLayoutParams
                p.setMargins(left, 0, left, 0)
                view.requestLayout()
            })
        }
    }

    /**
     * Called by ListController while stories load; it shows the spinner.
     */
    override fun onFetchDataProgress() {
        progress?.visibility = View.VISIBLE
    }

    override fun onFetchDataError() {
        progress?.visibility = View.GONE
    }

    /**
     * Null data leaves the grid unset. Otherwise each story becomes an item with its title, full
     * image URL and a badge of 0, shown in two columns.
     */
    override fun onFetchDataComplete(data: ArrayList<Story>?, page: Int) {
        if (data != null) {
            stories = ArrayList()
            stories!!.addAll(data)
            val size = stories!!.size
            gridItems = arrayOfNulls(size)

            for (i in 0 until size) {
                gridItems[i] = GridItem(stories!![i].title!!, "http://api.app-content.example/" + stories!![i].imagePath, 0)
            }
            initGrid(2)
        }
    }

    companion object {
        /**
         * Log tag for the response error logs.
         */
        @JvmField
        var TAG_GRID = "GridFragment"
    }
}
