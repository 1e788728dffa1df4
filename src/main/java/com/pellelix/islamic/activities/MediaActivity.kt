/*
 * Runs an audio player screen for one reciter's list of suras and drives NormalAudioService mostly
 * by posting MediaEvent objects on EventBus. onCreate binds the views, fills in texts and icons,
 * then wires the listeners. setRec turns a Media's comma-separated suras into the tracks list and
 * picks selectedSura. Each control builds its event from selectedMedia, tracks and the index of
 * selectedSura in tracks, plus an action string. The service's progress, play, pause and stop
 * events and BufferEvent come back on the main thread and update the seek bar, time labels, play
 * icon and progress dialog, but only between onStart and onStop.
 */
package com.pellelix.islamic.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.pellelix.islamic.R
import com.pellelix.islamic.events.BufferEvent
import com.pellelix.islamic.events.MediaEvent
import com.pellelix.islamic.models.Media
import com.pellelix.islamic.services.audios.NormalAudioService
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools
import com.xw.repo.BubbleSeekBar

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Keeps a local copy of the player state (isPlay, totalTime, the seek flag) that incoming bus
 * events overwrite, so the UI follows what the service reports.
 */
open class MediaActivity : BaseActivity() {

    /**
     * Set to this in onCreate; used for the service-running check and as the intent context.
     */
    var ctx : BaseActivity? = null
    var mediaList: ArrayList<Media>? = null

    /**
     * Sura numbers as strings, normalised through toInt, so "002" is stored as "2" and lookups
     * with "" + sura match.
     */
    var tracks: ArrayList<String>? = null
    var selectedMedia: Media? = null
    /**
     * Must equal an entry of tracks for indexOf to find it; any other value gives index -1 in
     * every event built from it.
     */
    var selectedSura: String? = null
    protected var isPlay = false
    /**
     * While true, progress events leave the seek bar and time labels alone so they don't fight a
     * drag.
     */
    protected var isTouchingSeekBar = false

    //views

    private var trackSeekerBar: BubbleSeekBar? = null
    var chooseSura: ConstraintLayout? = null
    var chooseReciter: ConstraintLayout? = null
    var TxtImg: ImageView? = null

    protected var reciterTV: TextView? = null
    protected var suraTV: TextView? = null
    private var curTimeTV: TextView? = null
    private var startTV: TextView? = null

    /**
     * Track length in milliseconds from the last progress event; it stays 0 until one arrives, so
     * seek previews and seeks before then compute 0.
     */
    private var totalTime = 0

    /**
     * Index 0 is next, 1 stop, 2 play/pause and 3 previous, matching the pics order in initViews
     * and the listeners in handelListener.
     */
    protected lateinit var playerOptions: Array<ImageView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
                
        ctx = this
        language = "ar"

        // bindViews has to run first because initViews and handelListener index the lateinit
        // playerOptions, which would throw before it is assigned.
        bindViews()
        initViews()
        handelListener()
    }

    open fun initViews() {
        findViewById<TextView>(R.id.textStart1).text = StringUtils.getString(this,"choose_sura")
        findViewById<TextView>(R.id.textStart2).text = StringUtils.getString(this,"choose_sura")
        findViewById<TextView>(R.id.textStart3).text = StringUtils.getString(this,"choose_sura")
        findViewById<TextView>(R.id.textStart4).text = StringUtils.getString(this,"playlist_repeat")
        // The dialog stays up until a BufferEvent with isBuffer false or reset cancels it.
        showProgressDialog()

        chooseSura?.visibility = View.VISIBLE
        // This replaces the text set on textStart1 above, so that label ends up showing
        // choose_reciter.
        findViewById<TextView>(R.id.textStart1).text =
            StringUtils.getString(this, "choose_reciter")//اختر اسم القارئ

        trackSeekerBar?.rotation = 0f
        playerOptions[3].visibility = View.VISIBLE

        val pics = arrayOf(
            R.drawable.ic_next,
            R.drawable.ic_stop,
            R.drawable.ic_menu_play,
            R.drawable.ic_previous
        )
        // pics[i] goes to playerOptions[i], so the two arrays must keep the same order.
        for (i in 0..3) {
            setImg(pics[i],playerOptions[i])
        }
    }

    private fun setImg(drawable: Int, img : ImageView){
        Glide.with(applicationContext).load(drawable)
            .apply(options)
            .into(img)
    }

    /**
     * Example: suras "1,2,114" gives tracks ["1","2","114"]; sura 0 selects "1", while any other
     * number is used as is, even if it isn't in tracks. A null rec or suras string makes the !!
     * throw NullPointerException, which the next and previous handlers catch.
     */
    fun setRec(rec: Media?, sura: Int) {
        selectedMedia = rec
        val suras = rec?.suras?.split(",")?.toTypedArray()
        tracks = ArrayList()
        for (i in suras?.indices!!) {
            tracks?.add("" + suras!![i].toInt())
        }
        selectedSura = if(sura == 0) tracks!![0] else "" + sura
        // surasAr is indexed from 0 for sura 1, so a number outside its range is caught and the
        // sura label keeps its old text.
        try {
            if (suraTV != null) suraTV?.setText(surasAr[selectedSura?.toInt()!! - 1])
        } catch (e: ArrayIndexOutOfBoundsException) {
        }
        if (reciterTV != null) {
            reciterTV!!.text = selectedMedia!!.name
        }
    }

    override fun handelListener() {
        findViewById<ImageView>(R.id.closeIV).setOnClickListener { finish() }
        // Previous only acts when the current index is above 0. Example: tracks ["1","2","3"] with
        // "2" selected gives index 1, setRec(…, 1), and the event carries position 0.
        playerOptions[3].setOnClickListener {
            try {
                if (tracks!!.indexOf(selectedSura) > 0) {
                    val index = tracks!!.indexOf(selectedSura)
                    setRec(selectedMedia, tracks!![index - 1].toInt())
                    val event = MediaEvent(
                        selectedMedia?.storagePath!!,
                        selectedMedia?.type!!,
                        selectedMedia!!.name!!,
                        selectedMedia!!.server!!,
                        tracks!!,
                        tracks!!.indexOf(
                            selectedSura),
                        "previous"
                    )
                    EventBus.getDefault().post(event)
                }
            }catch (e : NullPointerException){
                showAlert(StringUtils.getString(this,"internal_server_error_2"),false)
            }
        }
        playerOptions[1].setOnClickListener{
            // Acts only while the service runs; reset restores the idle UI before the services are
            // stopped.
            if(Tools.isAudioServiceRunning(ctx!!,NormalAudioService::class.java)){
                reset()
                stopAllAudioServices()
            }
        }

        // Example: index 1 of 3 tracks moves to tracks[2]. An unmatched selectedSura gives -1,
        // which also passes the check and moves to tracks[0].
        playerOptions[0].setOnClickListener {
            try {
                if (tracks!!.indexOf(selectedSura)
                        < tracks!!.size - 1
                    ) {
                    val index = tracks!!.indexOf(selectedSura)
                    setRec(selectedMedia, tracks!![index + 1].toInt())
                    val event = MediaEvent(
                        selectedMedia?.storagePath!!,
                        selectedMedia!!.type!!,
                        selectedMedia!!.name!!,
                        selectedMedia!!.server!!,
                        tracks!!,
                        tracks!!.indexOf(
                            selectedSura),
                        "next"
                    )
                    EventBus.getDefault().post(event)
                }
            }catch (e : NullPointerException){
                showAlert(StringUtils.getString(this,"internal_server_error_2"),false)
            }
        }

        // A click also holds off progress updates; only getProgressOnActionUp clears the flag.
        trackSeekerBar?.setOnClickListener {
            isTouchingSeekBar = true
        }

        trackSeekerBar?.onProgressChangedListener = object : BubbleSeekBar.OnProgressChangedListener {
            @SuppressLint("SetTextI18n")
            override fun onProgressChanged(
                bubbleSeekBar: BubbleSeekBar,
                progress: Int,
                progressFloat: Float,
                fromUser: Boolean
            ) {
                // This only previews the target time while dragging. The seek is sent on release,
                // so 40 percent of 200000 ms shows 80000 ms. A drag holds off the service's updates
                // from its first move.
                if (fromUser) isTouchingSeekBar = true
                val newTime = totalTime * bubbleSeekBar.progress / 100
                startTV?.text = milliSecondsToTimeFormat(newTime)
            }

            override fun getProgressOnActionUp(
                bubbleSeekBar: BubbleSeekBar,
                progress: Int,
                progressFloat: Float
            ) {
                try {
                    // The seek target is sent as a percentage of totalTime, carried in
                    // currentTime.
                    val event = MediaEvent(
                        selectedMedia?.storagePath!!,
                        selectedMedia?.type!!,
                        selectedMedia?.name!!,
                        selectedMedia?.server!!,
                        tracks!!,
                        tracks!!.indexOf(selectedSura),
                        "seek_to"
                    )
                    // The product is taken before the division so integer math keeps precision,
                    // e.g. 25 percent of 180000 ms gives 45000.
                    event.currentTime = (totalTime * bubbleSeekBar.progress / 100).toLong()
                    EventBus.getDefault().post(event)
                }catch (e : NullPointerException){
                    showAlert(StringUtils.getString(this@MediaActivity,"internal_server_error_2"),false)
                }
                // Cleared even after a failed post, so progress events move the bar again.
                isTouchingSeekBar = false
            }

            override fun getProgressOnFinally(
                bubbleSeekBar: BubbleSeekBar,
                progress: Int,
                progressFloat: Float,
                fromUser: Boolean
            ) {
            }
        }
    }

    /**
     * With no service running, it starts one and assumes playback. Otherwise it toggles between
     * pause and play on the bus, and isPlay flips before the service answers.
     */
    protected fun play() {
        if(!Tools.isAudioServiceRunning(ctx!!,NormalAudioService::class.java)){
            startService()
            isPlay = true
        } else if (isPlay) {
            val event = MediaEvent(
                selectedMedia?.storagePath!!,
                selectedMedia?.type!!,
                selectedMedia?.name!!,
                selectedMedia?.server!!,
                tracks!!,
                tracks!!.indexOf(selectedSura),
                "pause"
            )
            EventBus.getDefault().post(event)
            isPlay = false
        } else {
            val event = MediaEvent(
                selectedMedia?.storagePath!!,
                selectedMedia?.type!!,
                selectedMedia?.name!!,
                selectedMedia?.server!!,
                tracks!!,
                tracks!!.indexOf(selectedSura),
                "play"
            )
            EventBus.getDefault().post(event)
            isPlay = true
        }
        changeMediaUI()
    }

    /**
     * Choosing the sura already selected does nothing; otherwise setRec moves selectedSura first
     * so the event carries the new index.
     */
    fun changeTrack(track: Int) {
        if (selectedSura!!.toInt() != track) {
            setRec(
                selectedMedia,
                track
            )
            val event = MediaEvent(
                selectedMedia?.storagePath!!,
                selectedMedia!!.type!!,
                selectedMedia!!.name!!,
                selectedMedia!!.server!!,
                tracks!!,
                tracks!!.indexOf(
                    selectedSura!!),
                "position"
            )
            EventBus.getDefault().post(event)
        }
    }

    /**
     * setRec with 0 selects the first track of the new list; when paused nothing is posted and the
     * list only takes effect on the next play.
     */
    fun changePlayList(playList: Media?) {
        setRec(
            playList,
            0
        )

        if (isPlay) {
            val event = MediaEvent(
                selectedMedia?.storagePath!!,
                selectedMedia!!.type!!,
                selectedMedia!!.name!!,
                selectedMedia!!.server!!,
                tracks!!,
                tracks!!.indexOf(selectedSura),
                "playlist"
            )
            EventBus.getDefault().post(event)
        }
    }

    /**
     * The "media" extra carries a "play" MediaEvent for the selected track, alongside the media
     * type and a "play" marker.
     */
    private fun startService() {
        val intent = Intent(ctx, NormalAudioService::class.java)
        intent.putExtra(
            "media",
            MediaEvent(
                selectedMedia?.storagePath!!,
                selectedMedia!!.type!!,
                selectedMedia!!.name!!,
                selectedMedia!!.server!!,
                tracks!!,
                tracks!!.indexOf(selectedSura),
                "play"
            )
        )
        intent.putExtra(
            "type",
            selectedMedia!!.type)
        intent.putExtra("play", "play")
        startService(intent)
    }

    //Bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEvent(event: MediaEvent) {
        // Actions not listed here are ignored.
        when (event.action) {
            "progress" -> {
                totalTime = event.totalTime.toInt()
                if (!isTouchingSeekBar) {
                    // The bar takes a percentage in floating point, e.g. 30000 of 120000 ms gives
                    // 25.0.
                    trackSeekerBar?.setProgress(
                        (event.currentTime.toInt() * 100).toFloat() / totalTime
                    )
                    startTV?.text = milliSecondsToTimeFormat(event.currentTime.toInt())
                    // startTV shows the elapsed time and curTimeTV the total length.
                    curTimeTV?.text = milliSecondsToTimeFormat(event.totalTime.toInt())
                }
                // A progress event while marked paused means the service is playing, so the icon
                // is switched to pause.
                if (!isPlay) {
                    isPlay = true
                    changeMediaUI()
                }
            }
            "play" -> {
                isPlay = true
                changeMediaUI()
            }
            "pause" -> {
                isPlay = false
                changeMediaUI()
            }
            "stop" -> reset()
        }
    }

    fun updateText(event: MediaEvent) {
        // If the event comes from a different server, this switches to the media with that server.
        // The position is looked up in the event's own tracks, the list the service plays. If
        // several entries match, the last one wins.
        if (event.server != selectedMedia!!.server) {
            for (i in mediaList!!.indices) {
                if (event.server == mediaList!![i].server) {
                    setRec(
                        mediaList!![i],
                        event.tracks[event.position].toInt()
                    )
                }
            }
        } else if (selectedSura!!.toInt() != tracks!![event.position]
                .toInt()
        ) {
            // On the same server the position indexes this activity's own tracks, so it must lie
            // inside them; only selectedSura and the sura label change.
            selectedSura = tracks!![event.position]
            suraTV!!.text = surasAr[selectedSura!!.toInt() - 1]
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(buffering: BufferEvent) {
        // The dialog follows the service's buffering state.
        if (buffering.isBuffer) {
            showProgressDialog()
        } else {
            cancelProgressDialog()
        }
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise, on playerOptions[2].
     */
    private fun changeMediaUI() {
        if (isPlay) {
            setImg(R.drawable.ic_menu_pause,playerOptions[2])
        } else {
            setImg( R.drawable.ic_menu_play,playerOptions[2])
        }
    }

    @SuppressLint("SetTextI18n")
    private fun reset() {
        isPlay = false
        changeMediaUI()
        startTV?.text = "00:00"
        curTimeTV?.text = "00:00"
        trackSeekerBar!!.setProgress(0f)
        cancelProgressDialog()
    }

    override fun bindViews() {
        trackSeekerBar = findViewById(R.id.mySeekBar)
        chooseSura = findViewById(R.id.chooseLayout2)
        chooseReciter = findViewById(R.id.chooseLayout1)
        reciterTV = findViewById(R.id.textEnd1)
        suraTV = findViewById(R.id.textEnd2)
        startTV = findViewById(R.id.startTimer)
        curTimeTV = findViewById(R.id.curTime)

        TxtImg = findViewById(R.id.TxtImg)

        // iconIV1 to iconIV4 become indexes 0 to 3, the order the listeners and icons rely on.
        playerOptions = arrayOf(
            findViewById(R.id.iconIV1),
            findViewById(R.id.iconIV2),
            findViewById(R.id.iconIV3),
            findViewById(R.id.iconIV4)
        )
    }

    override fun onStart() {
        super.onStart()
        // EventBus throws when a subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        // Events posted while stopped are missed; the next progress event brings the bar, labels
        // and icon back in line.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Splits the time into hours, minutes and seconds left over. Example: 3725000 ms gives
     * "01:02:05" and 125000 ms gives "00:02:05", which is cut to "02:05" because the hours part is
     * "00".
     */
    private fun milliSecondsToTimeFormat(milliSeconds: Int): String {
        val time = String.format(
            "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(milliSeconds.toLong()),
            TimeUnit.MILLISECONDS.toMinutes(milliSeconds.toLong()) -
                    TimeUnit.HOURS.toMinutes(
                        TimeUnit.MILLISECONDS.toHours(milliSeconds.toLong())
                    ),
            TimeUnit.MILLISECONDS.toSeconds(milliSeconds.toLong()) -
                    TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(milliSeconds.toLong())
                    )
        )
        val arr = time.split(":").toTypedArray()
        return if (arr[0] == "00") {
            arr[1] + ":" + arr[2]
        } else {
            arr[0] + ":" + arr[1] + ":" + arr[2]
        }
    }

    /**
     * Drops the lists so the activity no longer holds them after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaList = null
        tracks = null
    }
}
