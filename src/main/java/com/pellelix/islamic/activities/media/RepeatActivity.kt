/*
 * Runs a screen for repeating recitation over a chosen range of suras and ayahs, and keeps that
 * range and its settings in the Repeat object stored on the user in preferences. From the range it
 * builds two index-aligned lists: display labels and relative mp3 paths. The public change*
 * methods update the Repeat and persist it through saveRepeat; a range change also rebuilds the
 * lists and stops playback. Play starts RepeatAudioService with a MediaEvent, next/previous/seek
 * post MediaEvents on EventBus, and onEvent reacts to position, pause and stop events. onCreate
 * must bind views before init and initViews, and init must run before initViews, which reads
 * repeat and currentTracks.
 */
package com.pellelix.islamic.activities.media

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.events.MediaEvent
import com.pellelix.islamic.fragments.dialog.RecDialogFragment
import com.pellelix.islamic.fragments.dialog.TextChoicesFragment
import com.pellelix.islamic.models.Recitation
import com.pellelix.islamic.models.Repeat
import com.pellelix.islamic.models.SuraModel
import com.pellelix.islamic.models.User
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.services.audios.RepeatAudioService
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams
import com.xw.repo.BubbleSeekBar

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RepeatActivity : BaseActivity() {

    /**
     * True while playback is treated as running; changeMediaUI hides the play button
     * (playerOptions[2]) when this is true and shows it otherwise.
     */
    private var isPlay: Boolean = false
    private var ctx: Context? = null
    private var user: User? = null
    /**
     * Labels of the form "<sura name> / <ayah>", kept index-for-index with currentTracksURL; seek
     * bar progress and repeat.position index both lists.
     */
    private var currentTracks: ArrayList<String>? = null
    private var currentTracksURL: ArrayList<String>? = null
    private var repeatSeekBar: IndicatorSeekBar? = null
    private var mySeekBar: BubbleSeekBar? = null
    private var repeatLayout: LinearLayout? = null
    private var chooseWaiting: ConstraintLayout? = null
    private var chooseRepeat: ConstraintLayout? = null
    private var endSuraLayout: ConstraintLayout? = null
    private var startSuraLayout: ConstraintLayout? = null
    private var startAyahLayout: ConstraintLayout? = null
    private var endAyahLayout: ConstraintLayout? = null
    private var chooseRecLayout: ConstraintLayout? = null
    private var playListRepeatLayout: ConstraintLayout? = null
    private var spaceV: View? = null
    private var repeatTV: TextView? = null
    private var waitTV: TextView? = null
    private var startAyahTV: TextView? = null
    private var endAyahTV: TextView? = null
    private var endSuraTV: TextView? = null
    private var startSuraTV: TextView? = null
    private var curTime: TextView? = null
    private var curSuraAyah: TextView? = null
    private var TxtImg: ImageView? = null
    private var repeatNumTV: TextView? = null
    private var listRepeatNumTV: TextView? = null
    private var waitNumTV: TextView? = null
    private var chooseRec: TextView? = null
    private var closeImg: ImageView? = null
    private var recTV: TextView? = null
    /**
     * Index order is 0 next, 1 stop, 2 play, 3 previous, matching the icons loaded in initViews
     * and the listeners in handelListener.
     */
    private var playerOptions: Array<ImageView>? = null
    /**
     * Display strings from resources; repeat.waiting is used as an index into this array.
     */
    private var waiting: Array<String>? = null
    private var repeat: Repeat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media)
        bindViews()
        // init must run before initViews because initViews dereferences repeat and currentTracks
        // with !!.
        init()
        initViews()
        handelListener()
    }

    private fun init() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        ctx = this
        language = "ar"
        current_activity = "RepeatActivity"
        waiting = resources.getStringArray(R.array.waiting_times)
        user = PrefUtils.getCurrentUser(ctx)
        // With no saved Repeat, a default is built from the recitation of the user's current ayah
        // (which must be non-null) and saved without resetting position or rebuilding tracks.
        if (user!!.repeat == null) {
            val startSura = SuraModel(1, 7, 1, 1)
            val endSura = SuraModel(1, 7, 1, 1)
            repeat = Repeat(
                startSura, endSura, 1, 7, user?.ayah?.ayahHelper?.recitation!!, 1,
                1, 1
            )
            saveRepeat(false)
        } else {
            repeat = user?.repeat
            // A sheikhId of 0 is treated as no reciter chosen, so the current ayah's recitation is
            // copied in and written back to preferences.
            if (repeat?.recitation?.sheikhId == 0) {
                repeat?.recitation = user?.ayah?.ayahHelper?.recitation
                user?.repeat = repeat
                PrefUtils.setCurrentUser(user, this)
            }
        }
        // Needs repeat to be set, so it has to come after the branch above.
        initCurrentTracks()
    }

    private fun initViews() {
        val strStartSura = StringUtils.getString(this, "choose_sura")
        val strAyah = StringUtils.getString(this, "ayah")
        findViewById<TextView>(R.id.textStart1).text = strStartSura
        findViewById<TextView>(R.id.textStart2).text = strStartSura
        findViewById<TextView>(R.id.textStart3).text = strStartSura
        findViewById<TextView>(R.id.textStart4).text = StringUtils.getString(this, "playlist_repeat")
        findViewById<TextView>(R.id.frmSuraTV).text = StringUtils.getString(this, "from_sura")
        findViewById<TextView>(R.id.AyahTV).text = strAyah
        findViewById<TextView>(R.id.AyahTV2).text = strAyah
        findViewById<TextView>(R.id.toSuraTV).text = StringUtils.getString(this, "to_sura")

        repeatLayout?.visibility = View.VISIBLE
        chooseWaiting?.visibility = View.VISIBLE
        playListRepeatLayout?.visibility = View.VISIBLE
        mySeekBar?.visibility = View.GONE
        repeatSeekBar?.visibility = View.VISIBLE
        spaceV?.visibility = View.VISIBLE
        curTime?.visibility = View.GONE

        // If the service is still running from an earlier visit, the screen opens in the playing
        // state with the play button hidden.
        if (Tools.isAudioServiceRunning(ctx!!, RepeatAudioService::class.java)) {
            isPlay = true
            changeMediaUI()
        }

        Glide.with(ctx!!).load(R.drawable.repeat_text).apply(options).into(TxtImg!!)

        playerOptions!![3].visibility = View.VISIBLE
        Glide.with(ctx!!).load(R.drawable.ic_next)
            .apply(options).into(playerOptions!![0])

        Glide.with(ctx!!).load(R.drawable.ic_stop).apply(options).into(playerOptions!![1])
        Glide.with(ctx!!).load(R.drawable.ic_menu_play).apply(options)
            .into(playerOptions!![2])
        Glide.with(ctx!!).load(R.drawable.ic_previous).apply(options)
            .into(playerOptions!![3])
        repeatTV?.text = StringUtils.getString(this, "ayah_repeat")
        waitTV?.text = StringUtils.getString(this, "waiting")
        chooseRec?.text = StringUtils.getString(this, "choose_reciter")
        // surasAr is indexed by sura number minus one, so sura 1 maps to index 0.
        startSuraTV?.text = surasAr[repeat?.startSura?.number!! - 1]
        endSuraTV?.text = surasAr[repeat?.endSura?.number!! - 1]
        startAyahTV?.text = "${repeat?.startAyah}"
        endAyahTV?.text = "${repeat?.endAyah}"
        repeatNumTV?.text = "${repeat?.number}"
        listRepeatNumTV?.text = "${repeat?.playListNumber}"
        waitNumTV?.text = waiting!![repeat?.waiting!!]
        recTV?.text = repeat?.recitation!!.sheikhName

        val position = repeat?.position
        // A saved position beyond the list is ignored, which leaves the label unchanged; the seek
        // bar is still set to that position below.
        try {
            curSuraAyah?.text = currentTracks!![position!!]
        } catch (e: IndexOutOfBoundsException) {
        }
        // Bounds of 0 to size-1 match the valid list indexes; for example, seven tracks give
        // progress from 0 to 6.
        repeatSeekBar!!.max = currentTracks!!.size - 1F
        repeatSeekBar!!.min = 0F

        changePosUi(position!!)
    }

    override fun handelListener() {
        closeImg?.setOnClickListener { finish() }
        startSuraLayout?.setOnClickListener { showQuranListDialog("repeat_start_sura") }
        endSuraLayout?.setOnClickListener { showQuranListDialog("repeat_end_sura") }
        startAyahLayout?.setOnClickListener { goChoices("repeat_start_ayah") }
        endAyahLayout?.setOnClickListener { goChoices("repeat_end_ayah") }
        chooseRecLayout?.setOnClickListener {
            RecDialogFragment().show(supportFragmentManager, RecDialogFragment.TAG_RECITATIONS)
        }
        chooseWaiting!!.setOnClickListener { goChoices("waiting") }
        chooseRepeat!!.setOnClickListener { goChoices("repeat_repeat_number") }
        playListRepeatLayout!!.setOnClickListener { goChoices("repeat_playlist_repeat_number") }

        playerOptions!![2].setOnClickListener {
            // Playback only starts when the start sura does not come after the end sura; otherwise
            // an alert is shown.
            if (repeat?.startSura?.number!! <= repeat?.endSura?.number!!) {
                if (repeat?.startAyah!! != repeat?.endAyah!! || repeat?.startAyah!! <= repeat?.endAyah!!) {
                    try {
                        val recitation = repeat?.recitation
                        val pos = repeat?.position ?: 0
                        val provider = recitation?.storagePath!!
                        val name = recitation.sheikhName!!
                        // Removes the path template tail from recPath to leave a base URL; the
                        // entries in currentTracksURL are relative paths under it.
                        val url = recitation.recPath.replace("{souraNumber}/{000000}.mp3", "")
                        // A negative saved position is clamped to 0 both in the event and on the
                        // seek bar.
                        val event = MediaEvent(provider, "repeat", name, url, currentTracksURL!!, (if (pos >= 0) pos else 0), "play")
                        // The service is started only when it is not already running; a second tap
                        // while it runs only refreshes the button state.
                        if (!Tools.isAudioServiceRunning(ctx!!, RepeatAudioService::class.java)) {
                            changePosUi(if (pos >= 0) pos else 0)
                            startService(event)
                            isPlay = true
                        }
                        changeMediaUI()
                    } catch (e: IllegalArgumentException) {
                    } catch (e: NullPointerException) {
                    }
                } else
                    showAlert("end must greater than start", false)
            } else
                showAlert("end must greater than start", false)
        }
        // Stop returns the screen to its initial state through reset.
        playerOptions!![1].setOnClickListener { reset() }
        // Previous and next are posted with position 0; changePos also stores that 0 as
        // repeat.position.
        playerOptions!![3].setOnClickListener { changePos("previous", 0) }
        playerOptions!![0].setOnClickListener { changePos("next", 0) }
        repeatSeekBar!!.setOnSeekChangeListener(object : OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams) {
                try {
                    // The label follows the thumb while dragging; the service is told only when
                    // the touch is released.
                    curSuraAyah?.text = currentTracks!![seekParams.progress]
                } catch (e: IndexOutOfBoundsException) {
                }
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                Log.d("progress11251", "" + seekBar.progress)
                // On release, the chosen index is saved and sent as a seek_to event.
                changePos("seek_to", seekBar.progress)
            }
        })
    }

    override fun bindViews() {
        repeatSeekBar = findViewById(R.id.seekDefault)
        mySeekBar = findViewById(R.id.mySeekBar)
        repeatLayout = findViewById(R.id.repeatLayout)
        chooseWaiting = findViewById(R.id.chooseLayout3)
        chooseRepeat = findViewById(R.id.chooseLayout2)
        endSuraLayout = findViewById(R.id.endSuraLayout)
        startSuraLayout = findViewById(R.id.startSuraLayout)
        startAyahLayout = findViewById(R.id.startAyahLayout)
        endAyahLayout = findViewById(R.id.endAyahLayout)
        chooseRecLayout = findViewById(R.id.chooseLayout1)
        playListRepeatLayout = findViewById(R.id.chooseLayout4)
        spaceV = findViewById(R.id.spaceV)
        repeatTV = findViewById(R.id.textStart2)
        waitTV = findViewById(R.id.textStart3)
        startAyahTV = findViewById(R.id.startAyahTV)
        endAyahTV = findViewById(R.id.endAyahTV)
        endSuraTV = findViewById(R.id.endSuraTV)
        startSuraTV = findViewById(R.id.startSuraTV)
        curTime = findViewById(R.id.curTime)
        curSuraAyah = findViewById(R.id.startTimer)
        TxtImg = findViewById(R.id.TxtImg)
        repeatNumTV = findViewById(R.id.textEnd2)
        listRepeatNumTV = findViewById(R.id.textEnd4)
        waitNumTV = findViewById(R.id.textEnd3)
        chooseRec = findViewById(R.id.textStart1)
        closeImg = findViewById(R.id.closeImg)
        recTV = findViewById(R.id.textEnd1)

        // The array order fixes the index meanings used by every playerOptions lookup.
        playerOptions = arrayOf(
            findViewById(R.id.iconIV1),
            findViewById(R.id.iconIV2),
            findViewById(R.id.iconIV3),
            findViewById(R.id.iconIV4)
        )
    }

    private fun goChoices(type: String) {
        TextChoicesFragment.newInstance(type).show(supportFragmentManager, "TextChoicesFragment")
    }

    /**
     * Rebuilds both lists from the current range, inclusive at both ends. In a single sura, a
     * start ayah greater than the end ayah leaves both lists empty.
     */
    private fun initCurrentTracks() {
        currentTracks = ArrayList()
        currentTracksURL = ArrayList()
        val startAyah = repeat?.startAyah!!
        val startSura = repeat?.startSura!!
        val endAyah = repeat?.endAyah!!
        val endSura = repeat?.endSura!!
        if (startSura.number == endSura.number) {
            if (startAyah <= endAyah) {
                var i = startAyah
                while (true) {
                    // The loop breaks after adding endAyah, so start 3 and end 5 add ayahs 3, 4
                    // and 5.
                    addSuraToList(startSura.number, i)
                    if (i == endAyah)
                        break
                    ++i
                }
            }
        } else {
            // Spanning several suras needs each sura's ayah count, which is read from the
            // database.
            val db = DatabaseAccess.getInstance(this, null)
            db.open()
            var i = startSura.number
            var curAyah: Int
            var maxAyah: Int
            while (i <= endSura.number) {
                // The first sura starts at startAyah, every later one at 1. Middle suras end at
                // their database ayah count and the last at endAyah, so sura 2 ayah 5 to sura 3
                // ayah 2 gives sura 2 from 5 to its count, then sura 3 ayahs 1 and 2.
                curAyah = if (i == startSura.number) startAyah else 1
                maxAyah = db.getSuraAyahNum(i)
                if (i == endSura.number)
                    maxAyah = endAyah
                if (curAyah <= maxAyah) {
                    while (true) {
                        addSuraToList(i, curAyah)
                        if (curAyah == maxAyah)
                            break
                        ++curAyah
                    }
                }
                if (i == endSura.number)
                    break
                ++i
            }
            // The database is opened only for this branch and closed once all suras are listed.
            db.close()
        }
    }

    // Track path is "<sura>/<sura padded to 3><ayah padded to 3>.mp3"
    private fun addSuraToList(sura: Int, ayah: Int) {
        currentTracks!!.add(surasAr[sura - 1] + " / " + ayah)
        // Both numbers are padded to three digits; for example, sura 2 ayah 5 gives
        // "2/002005.mp3".
        val tempA = if (ayah < 10) "00$ayah" else if (ayah < 100) "0$ayah" else "$ayah"
        val tempS = if (sura < 10) "00$sura" else if (sura < 100) "0$sura" else "$sura"
        currentTracksURL!!.add("$sura/$tempS$tempA.mp3")
    }

    /**
     * Uses saveRepeat(false), so the position and track lists are kept; num must be a valid index
     * into waiting.
     */
    fun changeWaiting(num: Int) {
        waitNumTV!!.text = waiting!![num]
        repeat!!.waiting = num
        saveRepeat(false)
    }

    /**
     * Acts only on a new value; saveRepeat(true) then resets the position, rebuilds the tracks and
     * stops playback.
     */
    fun changeRep(num: Int) {
        if (repeat?.number != num) {
            repeatNumTV?.text = "$num"
            repeat?.number = num
            saveRepeat(true)
        }
    }

    /**
     * Same pattern as changeRep, but for the playlist repeat count.
     */
    fun changePlaylistRep(num: Int) {
        if (repeat!!.playListNumber != num) {
            listRepeatNumTV!!.text = "$num"
            repeat!!.playListNumber = num
            saveRepeat(true)
        }
    }
    /**
     * Unlike the count setters, this saves and resets even when the same reciter is chosen again.
     */
    fun changeRec(rec: Recitation) {
        recTV!!.text = rec.sheikhName
        repeat!!.recitation = rec
        saveRepeat(true)
    }

    /**
     * A new start sura resets the start ayah to 1. If it comes after the end sura, the end moves
     * to the same sura at ayah 1; for example, start 5 with end 3 gives a single-ayah range at
     * 5:1.
     */
    fun changeStartSura(sura: SuraModel) {
        if (sura.number != repeat!!.startSura!!.number) {
            startSuraTV!!.text = surasAr[sura.number - 1]
            repeat!!.startSura = sura
            startAyahTV!!.text = "1"
            repeat!!.startAyah = 1
            if (sura.number > repeat!!.endSura!!.number) {
                endSuraTV?.text = surasAr[sura.number - 1]
                repeat?.endSura = sura
                endAyahTV?.text = "${repeat?.startAyah}"
                repeat?.endAyah = repeat?.startAyah!!
            }
            saveRepeat(true)
        }
    }

    /**
     * A new end sura resets the end ayah to 1. If it comes before the start sura, the start moves
     * to it at ayah 1. If it equals the start sura, a start ayah above 1 is lowered to 1, so the
     * range never runs backwards.
     */
    fun changeEndSura(sura: SuraModel) {
        if (sura.number != repeat!!.endSura!!.number) {
            endSuraTV!!.text = surasAr[sura.number - 1]
            repeat!!.endSura = sura
            endAyahTV!!.text = "1"
            repeat!!.endAyah = 1
            if (sura.number < repeat!!.startSura!!.number) {
                startSuraTV?.text = surasAr[sura.number - 1]
                repeat?.startSura = sura
                startAyahTV?.text = "${repeat?.endAyah}"
                repeat?.startAyah = repeat?.endAyah!!
            } else if (sura.number == repeat?.startSura?.number) {
                if (repeat?.startAyah!! > repeat?.endAyah!!) {
                    startAyahTV?.text = "${repeat?.endAyah}"
                    repeat?.startAyah = repeat?.endAyah!!
                }
            }
            saveRepeat(true)
        }
    }

    /**
     * Across different suras any value is accepted, even an unchanged one; within one sura only a
     * new value is applied. Within one sura the end is raised to match when needed; for example,
     * start 3 and end 5 with 8 chosen gives 8 to 8.
     */
    fun changeStartAyah(ayah: Int) {
        if (repeat!!.startSura!!.number != repeat!!.endSura!!.number ||
            repeat!!.startSura!!.number == repeat!!.endSura!!.number && ayah != repeat!!.startAyah
        ) {
            startAyahTV?.text = "$ayah"
            repeat?.startAyah = ayah
            if (repeat?.startSura?.number == repeat?.endSura?.number)
                if (repeat?.endAyah!! < ayah) {
                    endAyahTV?.text = "$ayah"
                    repeat?.endAyah = ayah
                }
            saveRepeat(true)
        }
    }

    /**
     * Mirrors changeStartAyah: within one sura, an end below the start pulls the start down to the
     * same ayah.
     */
    fun changeEndAyah(ayah: Int) {
        if (repeat!!.startSura!!.number != repeat!!.endSura!!.number ||
            repeat!!.startSura!!.number == repeat!!.endSura!!.number && ayah != repeat!!.endAyah
        ) {
            endAyahTV?.text = "$ayah"
            repeat?.endAyah = ayah
            if (repeat?.startSura?.number == repeat?.endSura?.number)
                if (repeat?.startAyah!! > ayah) {
                    startAyahTV?.text = "$ayah"
                    repeat?.startAyah = ayah
                }
            saveRepeat(true)
        }
    }

    private fun saveRepeat(isChangedPos: Boolean) {
        // Reloads the stored user before writing, so only its repeat field is replaced from this
        // screen's state.
        user = PrefUtils.getCurrentUser(ctx)
        if (isChangedPos)
            repeat!!.position = 0
        user!!.repeat = repeat
        PrefUtils.setCurrentUser(user, ctx)
        // The order matters: the tracks are rebuilt, the seek bar bounds are refreshed from the
        // new size, and then reset reads currentTracks[0].
        if (isChangedPos) {
            initCurrentTracks()
            try {
                repeatSeekBar!!.max = currentTracks!!.size - 1F
                repeatSeekBar!!.min = 0F
            } catch (e: NullPointerException) {
                // If the seek bar reference is null, it is looked up again before the bounds are
                // set.
                repeatSeekBar = findViewById(R.id.seekDefault)
                repeatSeekBar?.max = currentTracks!!.size - 1F
                repeatSeekBar?.min = 0F
            }
            reset()
        }
    }

    /**
     * Saves the position without rebuilding the lists, then posts a MediaEvent carrying the same
     * provider, name and base URL as play, for the service to apply the action. A null recitation
     * field makes the call do nothing.
     */
    private fun changePos(action: String, pos: Int) {
        try {
            repeat?.position = pos
            saveRepeat(false)
            val recitation = repeat!!.recitation
            val provider = recitation?.storagePath!!
            val name = recitation.sheikhName!!
            val url = recitation.recPath.replace("{souraNumber}/{000000}.mp3", "")
            val event =
                MediaEvent(provider, "repeat", name, url, currentTracksURL!!, pos, action)
            EventBus.getDefault().post(event)
        } catch (e: NullPointerException) {
        }
    }

    /**
     * Wraps the event in an Intent; the inner startService call is the Context overload that takes
     * an Intent.
     */
    private fun startService(mediaEvent: MediaEvent) {
        val i = Intent(ctx, RepeatAudioService::class.java)
        i.putExtra("media", mediaEvent)
        i.putExtra("type", "repeat")
        i.putExtra("play", "play")
        startService(i)
    }

    private fun changeMediaUI() {
        if (isPlay)
            playerOptions!![2].visibility = View.GONE
        else
            playerOptions!![2].visibility = View.VISIBLE
    }

    private fun changePosUi(pos: Int) {
        repeatSeekBar!!.setProgress(pos.toFloat())
    }

    /**
     * Stops the audio services only if the repeat service is running, then shows the play button,
     * moves the seek bar to 0 and shows the first label, which expects at least one track.
     */
    private fun reset() {
        if (Tools.isAudioServiceRunning(ctx!!, RepeatAudioService::class.java)) stopAllAudioServices()
        isPlay = false
        changeMediaUI()
        changePosUi(0)
        curSuraAyah!!.text = currentTracks!![0]
    }

    override fun onStart() {
        super.onStart()
        // Guarded because EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()

        // Events posted while the activity is stopped are not delivered here.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread, so the view updates in this method happen on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(mediaEvent: MediaEvent) {
        when (mediaEvent.action) {
            "position" -> {
                // Moves the seek bar to the index reported by the service.
                changePosUi(mediaEvent.position)
            }
            "pause" -> {
                isPlay = false
                changeMediaUI()
            }
            "stop" -> {
                // A finished or stopped service resets the position to 0, rebuilds the tracks and
                // resets the controls through saveRepeat(true).
                saveRepeat(true)
                Log.d("done151515", "done")
            }
        }
    }
}
