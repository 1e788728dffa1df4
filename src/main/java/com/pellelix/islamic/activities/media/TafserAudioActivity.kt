/*
 * Plays an audio tafsir for all 114 suras through the shared MediaActivity player without any
 * network fetch. init builds one Media of type "tafser_audio" whose tracks are "1" to "114" and
 * whose suras string lists the same numbers. It makes that Media the only entry in mediaList and
 * selects it with setRec. The sura picker opens the "tafser_audio" list, and onEvent handles only
 * that type.
 */
package com.pellelix.islamic.activities.media

import android.os.Bundle
import android.view.View

import com.bumptech.glide.Glide
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.MediaActivity
import com.pellelix.islamic.events.MediaEvent
import com.pellelix.islamic.models.Media
import com.pellelix.islamic.utils.StringUtils

class TafserAudioActivity: MediaActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isPlay = false
        this.cancelProgressDialog()
        this.init()
    }

    private fun init(){

        this.selectedMedia = Media()
        this.selectedMedia?.name = StringUtils.getString(this, "tafaser_sadi")
        this.selectedMedia?.server = "Extra/Quran/Tafser/Audio/3/{000}.mp3"
        this.selectedMedia?.type = "tafser_audio"
        this.tracks = ArrayList()
        // One track for each sura, numbered from 1 upward.
        val size = 114

        var chapters: String = ""
        for( i in 1..size){
            this.tracks?.add("$i")
            // Produces "1,2,...,114", with no comma after the last number.
            chapters = if (i != size) "${chapters}$i," else "${chapters}$i"
        }

        selectedMedia?.suras = chapters

        mediaList = ArrayList()
        mediaList?.add(selectedMedia!!)
        setRec(this.selectedMedia, 0)
    }

    override fun initViews() {
        super.initViews()
        chooseReciter?.visibility = View.GONE
        Glide.with(ctx!!)
            .load(R.drawable.tafser_audio)
            .apply(options)
            .into(TxtImg!!)
    }

    override fun handelListener() {
        super.handelListener()
        chooseSura?.setOnClickListener { showQuranListDialog("tafser_audio") }
        playerOptions[2].setOnClickListener { play() }
    }

    override fun onEvent(event: MediaEvent) {
        if(event.type == "tafser_audio"){
            super.onEvent(event)
            updateText(event)
        }
    }
}
