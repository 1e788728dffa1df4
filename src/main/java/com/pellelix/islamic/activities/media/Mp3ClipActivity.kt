/*
 * Plays a list of audio clips passed in the intent through the shared MediaActivity player.
 * onCreate reads the "clips" extra and, only when it is present, init builds one Media whose
 * tracks and suras string come from each clip's audioPath. It then picks the starting track from
 * the "position" extra and replaces the title area with the sheikh's image. initViews and
 * handelListener hide the sura and reciter pickers and two player buttons, and onEvent forwards
 * only events typed "clips".
 */
package com.pellelix.islamic.activities.media

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.MediaActivity
import com.pellelix.islamic.events.MediaEvent
import com.pellelix.islamic.models.Clip
import com.pellelix.islamic.models.Media
import com.pellelix.islamic.utils.StringUtils

import de.hdodenhof.circleimageview.CircleImageView

class Mp3ClipActivity: MediaActivity() {

    private var clips: ArrayList<Clip>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cancelProgressDialog()
        // clips is null when the intent has no "clips" extra, and then init never runs.
        this.clips = intent.getParcelableArrayListExtra("clips")
        isPlay = false
        clips?.let {
            try{
                init()
            }catch (ex: NullPointerException) {

            }

        }
    }



    private fun init(){

        selectedMedia = Media()
        // A single Media stands for the whole clip list, so mediaList below holds exactly one
        // entry.
        selectedMedia!!.name = StringUtils.getString(this, "audio_clips")
        selectedMedia!!.server = "Audios/downloadAudio"
        selectedMedia!!.type = "clips"
        tracks = ArrayList()
        val size = clips?.size ?: 0

        var chapters = ""
        for( i in 0 until size){
            val ch = clips!![i].audioPath!!
            // The track number is the audioPath with its folder prefix and extension stripped,
            // e.g. "Audios/downloadAudio/12.mp3" becomes "12".
            val trackNumber = ch.replace("Audios/downloadAudio/", "")
                .replace(".mp3", "")
            tracks?.add(trackNumber)
            // Builds a comma-joined list with no trailing comma, e.g. tracks "3" and "7" give
            // "3,7".
            chapters = if (i != size - 1) "${chapters}${trackNumber}," else "${chapters}${trackNumber}"
        }

        selectedMedia?.suras = chapters

        mediaList = ArrayList()
        mediaList?.add(selectedMedia!!)

        // set sura path as default
        selectedSura = tracks?.get(intent.getIntExtra("position", 0))


        // show the sheikh image instead of the title
        val sheikhView = this.findViewById<FrameLayout>(R.id.sheikhLayout)
        val titleView = this.findViewById<LinearLayout>(R.id.mediaContentLayout)

        val sheikhImgView = this.findViewById<CircleImageView>(R.id.sheikhIV)
        sheikhView.visibility = View.VISIBLE
        titleView.visibility = View.GONE
        // Only the first clip's sheikhImagePath is loaded, so that one image is shown for every
        // clip.
        Glide.with(ctx!!).load("http://api.media-host.example/${clips!![0].sheikhImagePath}").into(sheikhImgView)

    }


    override fun handelListener() {
        super.handelListener()
        chooseSura?.setOnClickListener {

        }
        // Button 2 starts playback, while buttons 0 and 3 are hidden and given empty listeners.
        playerOptions[2].setOnClickListener { play() }
        playerOptions[3].visibility = View.GONE
        playerOptions[0].visibility = View.GONE
        playerOptions[3].setOnClickListener { }
        playerOptions[0].setOnClickListener { }
    }

    override fun initViews() {
        super.initViews()
        Glide.with(ctx!!)
            .load(R.drawable.clips_text)
            .apply(options)
            .into(TxtImg!!)

        chooseSura?.visibility = View.GONE
        chooseReciter?.visibility = View.GONE
    }

    override fun onEvent(event: MediaEvent) {
        // Events of other media types are dropped, so this screen reacts only to clip playback.
        if(event.type == "clips")
            super.onEvent(event)
    }

}
