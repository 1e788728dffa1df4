/*
 * Plays recitations of the current user's ayah with the ExoPlayer held by AudioService and keeps
 * the highlighted ayah in step with playback. playAyahAudio turns every ayah of the sura into a
 * source repeated loop times, puts a sura 1, ayah 1 track in front except in suras 1 and 9, and
 * seeks to the stored ayah. Player callbacks map the current period index back to an ayah number,
 * save it in the user prefs and post a highlight event on EventBus. When playback ends, the next
 * ayah by id is loaded and played.
 */
package com.pellelix.islamic.services.audios

import android.content.Intent
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.pellelix.islamic.events.AudioEvents
import com.pellelix.islamic.models.Ayah
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.services.AudioService
import com.pellelix.islamic.utils.DownloadUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AyahAudioService : AudioService() {

    /**
     * Playback starts only when getPlay accepts the intent; rec_type defaults to 1 when absent,
     * and the service is always sticky.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (intent != null && getPlay(intent)) {
            val extras = intent.extras

            var recType: Int = 1
            try {
                if (extras?.containsKey("rec_type") == true) {
                    recType = extras.getInt("rec_type")
                }
            } catch (np: NullPointerException) {

            }

            // A recType of 3 makes playAyahAudio use the teacher recitation path.
            setRecType(recType)

            playAyahAudio()
        }

        return START_STICKY
    }


    /**
     * Handles EventBus commands on the main thread: "play" rebuilds playback from the stored ayah,
     * "pause" only clears playWhenReady, and "loop" calls setLoop(true) and then setLoop with the
     * event's loop value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(events: AudioEvents) {
        if (events.play == "play" || events.play == "pause") {
            val play = events.play

            setUser(PrefUtils.getCurrentUser(this))

            if (events.type == "ayah") {
                playerNotificationManager?.setPlayer(null)
            }
            if (play == "play") {
                playAyahAudio()
            } else if (play == "pause") {
                mp?.playWhenReady = false
            }
        } else if (events.play == "loop") {
            setLoop(true)
            setLoop(events.loop)
        }
    }

    /**
     * Stops and re-creates the player on every call, so each call starts from a fresh playlist.
     */
    private fun playAyahAudio() {
        stopMP()
        initMediaPlayer()
        setUser(PrefUtils.getCurrentUser(ctx))

        var ayah: Ayah? = user?.ayah
        var recPath = ayah?.ayahHelper?.recitation?.recPath
        var storagePath = ayah?.ayahHelper?.recitation?.storagePath

        if (recType == 3) {
            recPath = ayah?.ayahHelper?.recitationTeacher?.recPath
        }

        databaseAccess?.open()
        val suraLength = databaseAccess?.getSuraLength(ayah?.suraNum!!)
        databaseAccess?.close()

        // When loop is 4, only the current ayah is prepared and repeated endlessly with
        // REPEAT_MODE_ALL.
        if (loop == 4) {
            val mediaSource: MediaSource? = ayahBuildMediaSource(
                storagePath!!,
                recPath!!,
                ayah!!.suraNum,
                ayah.ayahNum
            )
            mp?.prepare(mediaSource!!)
            mp?.repeatMode = Player.REPEAT_MODE_ALL  // to repeat playing the playlist
        } else {
            // Every ayah takes loop consecutive periods. For sura 2 with loop 2, the leading track
            // fills periods 0-1 and ayah 3 fills periods 6-7, so seeking to ayahNum * loop = 6
            // lands on ayah 3. In suras 1 and 9 nothing leads, so ayah n starts at (n - 1) * loop:
            // ayah 4 with loop 3 starts at 9.
            val concatenatingMediaSource = ConcatenatingMediaSource()

            val mediaSource: MediaSource? =
                ayahBuildMediaSource(storagePath!!, recPath!!, 1, 1)

            if (ayah!!.suraNum != 1 && ayah.suraNum != 9) {
                concatenatingMediaSource.addMediaSource(
                    LoopingMediaSource(
                        mediaSource!!,
                        loop
                    )
                )
            }
            for (i in 1 .. suraLength!!) {
                concatenatingMediaSource.addMediaSource(
                    LoopingMediaSource(
                        ayahBuildMediaSource(
                            storagePath,
                            recPath,
                            ayah.suraNum,
                            i
                        )!!, loop
                    )
                )
            }
            mp?.prepare(concatenatingMediaSource)
            // Ayah 1 seeks to 0 so that the leading track plays first.
            if (ayah.ayahNum == 1 && ayah.suraNum != 1 && ayah.suraNum != 9) {
                mp?.seekToDefaultPosition(0)
            } else if (ayah.suraNum != 1 && ayah.suraNum != 9) {
                mp?.seekToDefaultPosition(ayah.ayahNum * loop)
            } else {
                if (ayah.ayahNum == 1) { // suras without a separate leading basmala track
                    mp?.seekToDefaultPosition(0)
                } else {
                    mp?.seekToDefaultPosition((ayah.ayahNum - 1) * loop)
                }
            }
        }

        startPlayer()
    }

    private fun ayahBuildMediaSource(
        storagePath: String,
        recPath: String,
        suraNum: Int,
        ayahNum: Int
    ): MediaSource? {
        // Pads sura and ayah to three digits: sura 2, ayah 15 gives "/002015.mp3", and numbers of
        // 100 or more are used as they are.
        val sura =
            if (suraNum < 10) "00$suraNum" else if (suraNum in 10..99) "0$suraNum" else "" + suraNum
        val ayah =
            if (ayahNum < 10) "00$ayahNum" else if (ayahNum in 10..99) "0$ayahNum" else "" + ayahNum

        val audioPath = "/$sura$ayah.mp3"

        // A downloaded file under storagePath is preferred; otherwise the URL is recPath with its
        // "{souraNumber}/{000000}.mp3" template removed, followed by the unpadded sura number as a
        // folder and then the file name.
        return if (DownloadUtils.isFileExists(storagePath + audioPath, this)) {
            buildMediaSourceOffline(storagePath + audioPath)
        } else {
            this.buildMediaSource(
                recPath.replace("{souraNumber}/{000000}.mp3", "") + "$suraNum/$audioPath"
            )
        }
    }


    /**
     * STATE_IDLE posts a "stop" event. STATE_ENDED moves the stored ayah to the next id and
     * rebuilds playback, except when the stored sura is 114, where mp is set to null and
     * initMediaPlayer is called.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        when (playbackState) {
            Player.STATE_IDLE -> {
                val events = AudioEvents()
                events.play = "stop"
                EventBus.getDefault().post(events)
            }
            Player.STATE_READY -> {

            }
            Player.STATE_BUFFERING -> {

            }
            Player.STATE_ENDED -> {
                setUser(PrefUtils.getCurrentUser(ctx))
                val suraNum = user?.ayah?.suraNum
                if (suraNum!! < 114) {
                    initMediaPlayer()
                    highLightedNextAyah(true, 0)
                    playAyahAudio()
                } else {
                    mp = null
                    initMediaPlayer()
                }
            }
        }
    }

    /**
     * When isNext is true, the ayah after the current id is loaded and ayahNum is ignored.
     * Otherwise ayah number ayahNum of the current sura is loaded. Prefs and the highlight event
     * change only when an ayah is found.
     */
    private fun highLightedNextAyah(isNext: Boolean, ayahNum: Int) {
        setUser(PrefUtils.getCurrentUser(this))
        val currentAyah = user?.ayah

        databaseAccess?.open()

        val ayah: Ayah? = if (isNext) {
            databaseAccess?.getAyahById(currentAyah?.ayahHelper!!, currentAyah.id, true)
        } else {
            databaseAccess?.getAyah(currentAyah?.ayahHelper!!, ayahNum, currentAyah.suraNum)
        }
        databaseAccess?.close()

        if (ayah != null) {
            user?.ayah = ayah
            PrefUtils.setCurrentUser(user, this)

            val events = AudioEvents()
            events.event = "change_ayah_highlight"
            EventBus.getDefault().post(events)
        }
    }

    /**
     * Turns the new period index into the ayah to highlight. In suras 1 and 9 with loop 2 and
     * stored ayah 3, period 6 gives 6 / 2 = 3, which matches, so ayah 4 is highlighted; period 7
     * also gives 3, but the stored ayah is now 4, so it is skipped. In other suras period 0 is the
     * leading track and is ignored; with loop 2 and stored ayah 1, period 4 gives 2 = 1 + 1, so
     * ayah 2 is highlighted.
     */
    override fun onTracksChanged(tracks: Tracks) {
        super.onTracksChanged(tracks)

        val periodIndex = mp?.currentPeriodIndex!!
        setUser(PrefUtils.getCurrentUser(ctx))
        val ayah = user?.ayah

        // When isLoop is set, playback is rebuilt from the stored ayah and setLoop(false) is
        // called, with no highlighting for this change.
        if (isLoop) {
            playAyahAudio()
            setLoop(false)
        } else {
            if ((ayah?.suraNum == 9 || ayah?.suraNum == 1)) { // suras without a separate leading basmala track
                if (loop == 1) {
                    highLightedNextAyah(false, periodIndex + 1)
                } else {
                    val ayahIndex = periodIndex / loop
                    if (ayahIndex == ayah?.ayahNum) {
                        highLightedNextAyah(false, (periodIndex / loop) + 1)
                    }
                }
            } else {
                if (periodIndex != 0) {
                    if (loop == 1) {
                        highLightedNextAyah(false, periodIndex)
                    } else {
                        val ayahIndex = periodIndex / loop
                        if (ayahIndex == ayah?.ayahNum!! + 1) {
                            highLightedNextAyah(false, periodIndex / loop)
                        }
                    }
                }
            }
        }
    }

}
