/*
 * Fetches the reciters through SuraRecitorController and plays sura recitations with the shared
 * MediaActivity player. onCreate starts the fetch with this activity as its FetchDataListener.
 * onFetchDataComplete stores the result as mediaList, tags every item "sura_audio", selects the
 * first one with setRec and closes the progress dialog. The reciter picker shows
 * Mp3QuranListFragment with that list, and onEvent handles only "sura_audio" events, which update
 * both the player and the text.
 */
package com.pellelix.islamic.activities.media

import android.os.Bundle
import android.util.Log
import android.view.View

import com.pellelix.islamic.activities.MediaActivity
import com.pellelix.islamic.controller.FetchDataListener
import com.pellelix.islamic.controller.SuraRecitorController
import com.pellelix.islamic.events.MediaEvent
import com.pellelix.islamic.fragments.dialog.Mp3QuranListFragment
import com.pellelix.islamic.models.Media
import com.pellelix.islamic.utils.StringUtils

class SuraRecitationActivity: MediaActivity(),FetchDataListener<Media> {

    private val TAG_SURA_RECITATION: String = "SuraRecitation"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isPlay = false
        SuraRecitorController(this).fetchSuraRecitors(this)
    }

    override fun initViews() {
        super.initViews()
        chooseReciter?.visibility = View.VISIBLE
        TxtImg?.setImageDrawable(null)
    }

    override fun handelListener() {
        super.handelListener()
        chooseReciter?.setOnClickListener {
            val bottomSheetFragment = Mp3QuranListFragment()
            val bundle = Bundle()
            // Passes whatever mediaList holds at tap time, which stays null until the fetch has
            // completed.
            bundle.putParcelableArrayList("sura_audio", mediaList)
            bottomSheetFragment.arguments = bundle
            bottomSheetFragment.show(
                supportFragmentManager,
                Mp3QuranListFragment.TAG_MP3QURAN_DIALOG
            )
        }
        chooseSura?.setOnClickListener { showQuranListDialog("sura_audio")  }

        // A NullPointerException from play is turned into a server-error alert instead of ending
        // the activity.
        playerOptions[2].setOnClickListener {
            try{
                play()
            }catch (e: NullPointerException){
                showAlert(StringUtils.getString(this, "internal_server_error_2"), false)
            }
        }


    }

    override fun onEvent(event: MediaEvent) {
        if(event.type == "sura_audio"){
            super.onEvent(event)
            updateText(event)
        }
    }

    override fun onFetchDataProgress() {
        Log.d(TAG_SURA_RECITATION,"loading ...")
    }

    /**
     * On failure only the dialog is closed, and mediaList keeps its earlier value.
     */
    override fun onFetchDataError() {
        cancelProgressDialog()
    }

    override fun onFetchDataComplete(data: ArrayList<Media>?, page: Int) {
        mediaList = data
        mediaList?.let {
            for(i in  0 until it.size){
                // The type tag makes later events from these items pass the "sura_audio" filter in
                // onEvent.
                it[i].type = "sura_audio"
            }
            // The first reciter in the fetched list becomes the default selection.
            setRec(it[0], 0)
        }

        cancelProgressDialog()
    }
}
