/*
 * Builds an ExoPlayer playlist from a MediaEvent and reports the player's state back over the
 * event bus. A MediaEvent arrives either in the start intent or on the bus. playMediaList picks a
 * downloaded file or a remote URL for each track according to the saved type, joins them into one
 * concatenated source, and starts at the event's position. onEvent sends bus commands to the
 * player or reloads the list. onPlayerStateChanged and onTracksChanged post play, pause or
 * position updates through the shared curMediaEvent.
 */
package com.pellelix.islamic.services.audios

import android.content.Intent
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.pellelix.islamic.events.MediaEvent
import com.pellelix.islamic.services.AudioService
import com.pellelix.islamic.utils.DownloadUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NormalAudioService : AudioService() {


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Work happens only when an intent is present and getPlay accepts it; START_STICKY is
        // returned either way.
        if (intent != null && getPlay(intent)) {
            val bundle = intent.extras
            if (bundle != null) {
                val type: String? = bundle.getString("type")
                type?.let {
                   // playMediaList branches on type, so the type is saved before it is called.
                   saveType(it)
                }
            }
            playMediaList(bundle?.getParcelable("media"))
        }
        return START_STICKY
    }

    private fun playMediaList(media: MediaEvent?) {
        // This clears pending callbacks, including the progress runnable posted when playback
        // becomes ready, so the old list stops reporting.
        handler.removeCallbacksAndMessages(null)
        curMediaEvent = media
        val mediaSource = ConcatenatingMediaSource()
        // Any other type except tafser_audio leaves the concatenated source empty, but it is still
        // prepared below.
        if (type == "sura_audio" || type == "clips" || type == "story" || type == "azkar") {
            val num = media!!.tracks!!.size
            val path = media.server + ""
            val storagePath = media.storagePath + ""
            for (i in 0 until num) {
                val ms: MediaSource
                if (type == "story" || type == "azkar") {
                    // For story and azkar the track name is used as the file name, and a
                    // downloaded copy under storagePath is preferred.
                    val filePath: String =  "$storagePath/${(media.tracks)!![i]}"
                    ms = if (DownloadUtils.isFileExists(filePath, this)) {
                        buildMediaSourceOffline(filePath)!!
                    } else {
                        val url = "http://api.audio-library.example/$path${(media.tracks)!![i]}"
                        buildMediaSource(url)
                    }
                } else if (type== "clips") {
                    val url = "http://api.audio-library.example/$path/${(media.tracks)!![i]}.mp3"
                    // If the URL contains KidsAudios/downloadKidsAudio, every occurrence of
                    // Audios/downloadAudio/ is removed; other clip URLs are used unchanged.
                    val s = if (url.contains("KidsAudios/downloadKidsAudio")) url.replace("Audios/downloadAudio/", "") else url
                    ms = buildMediaSource(s)
                } else {
                    // Sura tracks are padded to three digits, so "7" gives 007.mp3, "45" gives
                    // 045.mp3 and "114" gives 114.mp3; a track that is not numeric throws from
                    // toInt.
                    val name = (media.tracks)!![i].toInt()
                    val filename: String = "${if (name < 10) {"00${media.tracks!![i]}"}
                    else {
                        if (name < 100) {"0${media.tracks!![i]}"}
                        else {"${media.tracks!![i]}"}
                    }}.mp3"
                    val filePath: String =  "$storagePath/$filename"
                    ms = if (DownloadUtils.isFileExists(filePath, this)) {
                        buildMediaSourceOffline(filePath)!!
                    } else {
                        // The remote sura URL is built from the event's server followed by the
                        // padded file name, not from the fixed host.
                        val url ="$path/$filename"
                        buildMediaSource(url)
                    }
                }
                mediaSource.addMediaSource(ms)
            }
        }else if (type == "tafser_audio") {
            // Tafser ignores the event's tracks and always queues suras 1 to 114, so position is a
            // sura index minus one.
            for (i in 1..114) {
                mediaSource.addMediaSource(getTafserMediaSource(i))
            }
        }
        mp?.prepare(mediaSource)
        // position is an index into the concatenated list, and a null position throws here.
        mp?.seekToDefaultPosition(media?.position!!)
        mp?.playWhenReady = true
        pushNotification()
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        when (playbackState) {
            Player.STATE_READY -> {
                // Only these types start the progress runnable and post play or pause; story and
                // azkar report through onTracksChanged instead.
                if (type == "sura_audio" || type == "tafser_audio" || type == "clips") {
                    if (playWhenReady) {
                        handler.postDelayed(runnable, 0)
                        curMediaEvent!!.action = "play"
                        EventBus.getDefault().post(curMediaEvent)
                    } else {
                        handler.removeCallbacksAndMessages(null)
                        curMediaEvent!!.action = "pause"
                        EventBus.getDefault().post(curMediaEvent)
                    }
                }
            }
            Player.STATE_ENDED -> stopMedia()
            Player.STATE_IDLE -> stopMedia()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(media: MediaEvent) {

        when (media.action) {
            "play" ->{
                // A play event with the same server resumes the loaded list instead of rebuilding
                // it.
                if (media.server == curMediaEvent?.server)
                    startPlayer()
                else playMediaList(media)
            }
            "pause" ->pausePlayer()
            "seek_to" ->mp?.seekTo(media.currentTime)
            "position" ->mp?.seekToDefaultPosition(media.position)
            "next" ->mp?.next()
            "previous" ->mp?.previous()
            "playlist" ->{
                if (media.server == curMediaEvent?.server) {
                    // the same playlist is already loaded
                    if (media.type != curMediaEvent?.type) playMediaList(media)

                }else playMediaList(media)
            }
        }
        // Every event replaces curMediaEvent, including pause and seek, so later server and type
        // comparisons use the last event received.
        curMediaEvent = media

    }


    override fun onDestroy() {
        if (type == "sura_audio" || type == "tafser_audio" || type == "clips")
            handler.removeCallbacksAndMessages(null)

        super.onDestroy()
    }


    /**
     * The number is padded to three digits, so 5 gives 005.mp3. The file in
     * TAFSER_AUDIO_STORAGE_PATH is used if it exists; otherwise the {000}.mp3 placeholder is
     * replaced, giving .../Tafser/Audio/3/005.mp3.
     */
    private fun getTafserMediaSource(tafserSuraNumber: Int): MediaSource {
        var numberString: String? = null
        if (tafserSuraNumber < 10) {
            numberString = "00$tafserSuraNumber"
        } else if (tafserSuraNumber < 100) {
            numberString = "0$tafserSuraNumber"
        } else {
            numberString = tafserSuraNumber.toString()
        }

        val fileName = "$numberString.mp3"
        val filePath: String = DownloadUtils.TAFSER_AUDIO_STORAGE_PATH + fileName
        return if (DownloadUtils.isFileExists(filePath, this)) {
            buildMediaSourceOffline(filePath)!!
        } else {
            val API = "Extra/Quran/Tafser/Audio/3/{000}.mp3"
            val url = "http://api.audio-library.example/" + API.replace("{000}.mp3", fileName)
            buildMediaSource(url)
        }
    }

    override fun onTracksChanged(trackGroups: Tracks) {
        super.onTracksChanged(trackGroups)

        if (type == "story"||type == "azkar") {
            // currentPeriodIndex is the index of the playing item in the concatenated list, so
            // listeners follow automatic advances.
            curMediaEvent?.position = mp?.currentPeriodIndex!!
            curMediaEvent?.action ="position"
            EventBus.getDefault().post(curMediaEvent)

        }
    }


}
