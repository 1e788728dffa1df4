/*
 * Shows one sheikh's clips, passed in through the "clips" intent extra, on two tabs: audio and
 * video. onCreate binds views first, then fills them, then wires listeners. initViews needs the
 * bound views because it dereferences them with !!. getClips picks one of four API calls from the
 * tab type and the "clips_type" extra. It parses the JSON reply into Clip objects, adds the
 * listened-recitation list from the local database, and installs a ClipAdapter on the matching
 * RecyclerView. When offline, it shows an alert whose button retries the same request.
 */
package com.pellelix.islamic.activities

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.R
import com.pellelix.islamic.adapters.ClipAdapter
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.models.Clip
import com.pellelix.islamic.models.ShiekhClip
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools

import java.io.IOException

import org.json.JSONArray
import org.json.JSONException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ClipsActivity : BaseActivity() {

    private val TAG_CLIPS_ACT = "ClipsActivity"
    /**
     * Holds this activity. Glide, the network check, the database lookup and the alert popup all
     * use it.
     */
    private var ctx: BaseActivity? = null
    /**
     * Taken from the intent in onCreate. Its id selects which clips to fetch and which listened
     * records to read, and its name and imagePath fill the header.
     */
    private var shiekhClip: ShiekhClip? = null
    private var shiekhIV: ImageView? = null
    private var backIV: ImageView? = null
    private var shiekhNameTV: TextView? = null
    private var audioLayout: LinearLayout? = null
    private var videoLayout: LinearLayout? = null
    private var audioRV: RecyclerView? = null
    private var videoRV: RecyclerView? = null
    private var progress: ProgressBar? = null
    /**
     * Assigned only when a successful audio response arrives. Each response replaces it with a
     * fresh copy of the parsed list.
     */
    private lateinit var audioClips: ArrayList<Clip>
    /**
     * Filled the same way as audioClips, but only by video responses.
     */
    private lateinit var videosClips: ArrayList<Clip>
    private var audiosAdapter: ClipAdapter? = null
    private var videosAdapter: ClipAdapter? = null
    private var audioLine: View? = null
    private var audioTV: TextView? = null
    private var videoTV: TextView? = null
    private var videoLine: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clips)
        ctx = this
        // Assumes the caller put a ShiekhClip under "clips". getClips later forces its id with !!.
        shiekhClip = this.intent.getParcelableExtra<ShiekhClip>("clips")
        bindViews()
        initViews()
        handelListener()
    }


    /**
     * Each tab handler highlights its own label and underline, clears the other underline, and
     * swaps which RecyclerView is visible. Colours come through the theme-aware getColor overload
     * from Marshmallow onward and the older overload below it.
     */
    override fun handelListener() {
        backIV?.setOnClickListener { finish() }
        audioLayout?.setOnClickListener {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                val theme = applicationContext.getTheme()
                audioLine?.setBackgroundColor(resources.getColor(R.color.colorPrimary, theme))
                audioTV?.setTextColor(resources.getColor(R.color.colorPrimary, theme))
                videoTV?.setTextColor(resources.getColor(R.color.text_orange, theme))
            } else {
                audioLine?.setBackgroundColor(resources.getColor(R.color.colorPrimary))
                audioTV?.setTextColor(resources.getColor(R.color.colorPrimary))
                videoTV?.setTextColor(resources.getColor(R.color.text_orange))
            }
            videoLine?.setBackgroundColor(Color.TRANSPARENT)
            this.videoRV?.visibility = View.GONE
            this.audioRV?.visibility = View.VISIBLE
        }
        videoLayout?.setOnClickListener {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                val theme = applicationContext.getTheme()
                videoLine?.setBackgroundColor(resources.getColor(R.color.colorPrimary, theme))
                videoTV?.setTextColor(resources.getColor(R.color.colorPrimary, theme))
                audioTV?.setTextColor(resources.getColor(R.color.text_orange, theme))
            } else {
                videoLine?.setBackgroundColor(resources.getColor(R.color.colorPrimary))
                videoTV?.setTextColor(resources.getColor(R.color.colorPrimary))
                audioTV?.setTextColor(resources.getColor(R.color.text_orange))
            }
            audioLine?.setBackgroundColor(Color.TRANSPARENT)
            this.videoRV?.visibility = View.VISIBLE
            this.audioRV?.visibility = View.GONE
            // Unlike the audio tab, every tap here starts a new video request and rebuilds the
            // video adapter.
            getClips("video")
        }
    }

    fun initViews() {
        audioTV?.setText(StringUtils.getString(this, "audio_clips"))
        videoTV?.setText(StringUtils.getString(this, "video_clips"))
        // Both tab labels and both underlines start hidden. Nothing in this class makes them
        // visible again.
        audioTV?.visibility = View.GONE
        videoTV?.visibility = View.GONE
        videoLine?.visibility = View.GONE
        audioLine?.visibility = View.GONE
        Glide.with(ctx!!)
            .load(R.drawable.moushaf_back_icon)
            .into(backIV!!)
        // The image URL is the fixed server prefix with the sheikh's imagePath appended.
        Glide.with(ctx!!)
            .load("http://api.media-server.example/" + shiekhClip?.imagePath)
            .into(shiekhIV!!)
        shiekhNameTV?.setText(shiekhClip?.name)
        // Loads the audio tab as the initial content.
        getClips("audio")

    }

    override fun bindViews() {
        backIV = findViewById(R.id.backIV)
        shiekhIV = findViewById(R.id.shiekhIV)
        shiekhNameTV = findViewById(R.id.shiekhNameTV)
        audioLayout = findViewById(R.id.audioLayout)
        videoLayout = findViewById(R.id.videoLayout)
        audioRV = findViewById(R.id.audioRV)
        videoRV = findViewById(R.id.videoRV)
        progress = findViewById(R.id.progress)
        audioTV = findViewById(R.id.audioTV)
        videoTV = findViewById(R.id.videoTV)
        audioLine = findViewById(R.id.audioLine)
        videoLine = findViewById(R.id.videoLine)
    }


    private fun getClips(type: String) {
        // The progress bar is hidden again only in onResponse or onFailure.
        progress?.visibility = View.VISIBLE
        if (Tools.isNetworkOnline(ctx)) {
            val sheikhId = shiekhClip?.id
            // A value of "params" switches to the params endpoints. Any other value, including a
            // missing extra, uses the regular clip endpoints.
            val clipstype = intent.getStringExtra("clips_type")
            val call: Call<JsonElement>
            // Four combinations are possible. For example, type "video" with clipstype "params"
            // calls getVideoParams, and type "audio" with no extra calls getAudioClips.
            if (type == "video") {
                if (clipstype == "params") {
                    call = APIClient.getClient().getVideoParams(sheikhId!!)
                } else {
                    call = APIClient.getClient().getVideoClips(sheikhId!!)
                }
            } else {
                if (clipstype == "params") {
                    call = APIClient.getClient().getAudioParams(sheikhId!!)
                } else {
                    call = APIClient.getClient().getAudioClips(sheikhId!!)
                }
            }
            call.enqueue(object : Callback<JsonElement> {
                override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                    if (response.isSuccessful) {
                        // Re-serialises the JsonElement body to text so that both Gson and
                        // org.json can parse the same string.
                        val res = response.body().toString()
                        Log.d(TAG_CLIPS_ACT, "res " + res)
                        // The TypeToken gives Gson the element type Clip, which the erased generic
                        // call could not supply on its own.
                        var clips = Gson().fromJson<ArrayList<Clip>>(
                            res,
                            object : TypeToken<List<Clip>>() {

                            }.type
                        )
                        // For params replies, the Gson result is discarded. The array is rebuilt
                        // by hand, mapping the kids-prefixed keys onto Clip's sheikh and audio
                        // fields.
                        if (intent.getStringExtra("clips_type") == "params") {
                            try {
                                val jsonArray = JSONArray(res)
                                // The list is replaced before the loop, so a parse error keeps
                                // only the items already added. For example, if the third object
                                // lacks "title", clips holds the first two.
                                clips = ArrayList()
                                var i = 0
                                val size = jsonArray.length()
                                while (i < size) {
                                    val jsonObject = jsonArray.getJSONObject(i)
                                    val clip = Clip()
                                    clip.id = jsonObject.getInt("id")
                                    clip.sheikhId = jsonObject.getInt("kidsSheikhId")
                                    clip.sheikhName = jsonObject.getString("kidsSheikhName")
                                    clip.sheikhImagePath =
                                        jsonObject.getString("kidsSheikhImagePath")
                                    clip.title = jsonObject.getString("title")
                                    clip.description = jsonObject.getString("description")
                                    clip.audioPath = jsonObject.getString("kidsAudioPath")
                                    clips.add(clip)
                                    i++
                                }
                            } catch (e: NullPointerException) {
                            } catch (e: JSONException) {
                            }

                        }
                        // A new LayoutManager is created per response because a RecyclerView
                        // cannot share one with another view.
                        val layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
                        // Reads the listened recitations for this sheikh, so the adapter can tell
                        // which clips were already heard.
                        val listenedList = DatabaseAccess.getInstance(ctx!!, null).getListenedRecitation(shiekhClip?.id!!)
                        // Any type other than "audio" is treated as video.
                        if (type == "audio") {
                            audioClips = ArrayList<Clip>()
                            audioClips.addAll(clips)
                            audiosAdapter = ClipAdapter(audioClips, type, listenedList, ctx!!)
                            audioRV?.layoutManager = layoutManager
                            audioRV?.adapter = audiosAdapter
                        } else {
                            videosClips = ArrayList<Clip>()
                            videosClips.addAll(clips)
                            videosAdapter = ClipAdapter(videosClips, type, listenedList, ctx!!)
                            videoRV?.layoutManager = layoutManager
                            videoRV?.adapter = videosAdapter
                        }

                    } else {
                        try {
                            // A non-2xx reply only logs the error body. The current list and
                            // adapter stay as they were.
                            Log.d(TAG_CLIPS_ACT, "error " + response.errorBody()?.string())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Log.d(TAG_CLIPS_ACT, "error " + e)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                    }
                    progress?.visibility = View.GONE
                }

                // Network or conversion failures just hide the progress bar, without any message.
                override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                    progress?.visibility = View.GONE
                }
            })
        } else {
            // Offline path: shows the "enable_wifi" alert and makes its button dismiss the popup
            // and retry the same type. If still offline, the retry shows the alert again.
            ctx?.showAlert(StringUtils.getString(ctx!!, "enable_wifi"), false)
            ctx?.popupHideBtn?.setOnClickListener {
                ctx?.popup?.dismiss()
                getClips(type)
            }
        }
    }

}
