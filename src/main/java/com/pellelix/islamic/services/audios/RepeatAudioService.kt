/*
 * Plays one track of a MediaEvent's list repeatedly, using the current user's repeat settings read
 * from PrefUtils. onStartCommand loads the event and the playlist pass count, then calls
 * playMediaTrack, which loops the track at position user.repeat.number times. When a track ends,
 * the service waits and moves to the next track, restarts the list while passes remain, or stops.
 * Each change of position is posted on the event bus and saved into the user's repeat.position.
 */
package com.pellelix.islamic.services.audios

import android.content.Intent
import android.util.Log
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.pellelix.islamic.events.MediaEvent
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.services.AudioService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RepeatAudioService : AudioService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (intent != null && getPlay(intent)) {
            val bundle = intent.extras
            curMediaEvent = bundle?.getParcelable("media")

            curMediaEvent?.type?.let {
                saveType(it)
                Log.d("type121212", "repeate_curMediaEvent = $it ")
            }
            Log.d(
                "type121212",
                "repeate_curMediaEvent = ${bundle?.getString("type")} "
            )
            setUser(PrefUtils.getCurrentUser(this))
            // loopPlayList counts the remaining passes over the whole list; the cast throws if
            // repeat or playListNumber is null.
            loopPlayList = user?.repeat?.playListNumber as Int
            playMediaTrack()
        }
        return START_STICKY
    }

    private fun playMediaTrack() {
        try {
            // The URL is the server joined directly to the track at position; if the position is
            // out of range, the exception is caught below and nothing is prepared.
            val ms = buildMediaSource(curMediaEvent?.server + (curMediaEvent?.tracks)!![curMediaEvent!!.position])
            // The user is reloaded on each call, so a changed repeat count applies from the next
            // track.
            setUser(PrefUtils.getCurrentUser(ctx))
            // The track plays number times before STATE_ENDED is reached; for example, 3 gives
            // three plays.
            val infiniteMediaSource = LoopingMediaSource(ms, user?.repeat?.number as Int)
            mp?.prepare(infiniteMediaSource, true, false)
            mp?.playWhenReady = true

            pushNotification()
            // Play and pause buttons are hidden from the notification for repeat playback.
            playerNotificationManager?.setUsePlayPauseActions(false)
        } catch (e: IndexOutOfBoundsException) {

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(media: MediaEvent) {
        val oldPosition = curMediaEvent?.position
        val action = media.action
        // Any event cancels a pending delayed move to the next track.
        handler.removeCallbacksAndMessages(null)
        when (action) {
            "seek_to" -> {
                // Here seek_to uses media.position as a track index and restarts that track.
                curMediaEvent?.position = media.position
                playMediaTrack()
                saveRepeatPos(media.position)
            }
            "next" -> if (oldPosition!! < curMediaEvent?.tracks?.size!! - 1) {
                // With 5 tracks, positions 0 to 3 advance and position 4 is ignored.
                changeTrackPos(1)
            }
        "previous" -> if (oldPosition!! > 0) {
                // At the first track, previous is ignored.
                changeTrackPos(-1)
            }
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        when (playbackState) {
            Player.STATE_ENDED ->{
                val repeatPosition: Int? = curMediaEvent?.position
                if (repeatPosition!! < curMediaEvent?.tracks?.size!! - 1) { // Next Track
                    setUser(PrefUtils.getCurrentUser(ctx))
                    val waiting: Int? = user!!.repeat?.waiting
                    // The delay is 3000 ms times waiting, so waiting 2 pauses 6 s. Null-pointer
                    // and index errors from the move are ignored.
                    handler.postDelayed(
                        Runnable {
                            try {
                                changeTrackPos(1)
                            } catch (ignore: NullPointerException) {

                            } catch (ignore: IndexOutOfBoundsException){

                            }
                        },
                        (3000 * waiting!!).toLong()
                    )
                } else if (loopPlayList > 1) { // Next Repeated Playlist
                    // With playListNumber 3, the list plays three times before the last branch
                    // stops playback.
                    loopPlayList -= 1
                    curMediaEvent?.position = 0
                    // The event is posted with whatever action it last carried.
                    EventBus.getDefault().post(curMediaEvent)
                    playMediaTrack()
                } else { // playlists repeat list end -> stop
                    // After the last pass the saved position goes back to the first ayah.
                    saveRepeatPos(0)
                    stopMedia()
                }
            }
            Player.STATE_IDLE ->{
                // An idle player is reported to listeners as a pause.
                curMediaEvent?.action = "pause"
                EventBus.getDefault().post(curMediaEvent)
            }
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun changeTrackPos(x: Int) {
        val nextPos = curMediaEvent?.position!! + x
        curMediaEvent?.position = nextPos
        curMediaEvent?.action = "position"
        EventBus.getDefault().post(curMediaEvent)
        playMediaTrack()
        // The new position is saved after playback starts, so a later session resumes on this
        // track.
        saveRepeatPos(nextPos)
    }

    private fun saveRepeatPos(pos: Int) {

        // The user is reloaded, only repeat.position is changed, and the user is written back, so
        // other repeat fields stay as stored.
        setUser(PrefUtils.getCurrentUser(ctx))
        val repeat = user!!.repeat
        repeat?.position = pos
        user?.repeat = repeat
        PrefUtils.setCurrentUser(user, ctx)
    }

}
