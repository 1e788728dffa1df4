/*
 * Drives the audio controls for ayah and tafser playback on a Quran page screen. It finds the
 * player views on the host activity and wires the stop and repeat buttons. To play, it either
 * starts AyahAudioService or, when that service is already running, sends it commands as
 * AudioEvents on the EventBus. The current user and its ayah are reread from PrefUtils before
 * playing and after highlight changes, so stored preferences are the state shared with the
 * service. bindViews must run before handelListener or any playback method, since those
 * dereference the views with !!.
 */
package com.pellelix.islamic.helpers.quran_pages.menu.audio

import android.content.Intent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.FadingCircle
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.activities.quran_pages.QuranTransPagesActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.events.AudioEvents
import com.pellelix.islamic.events.ThemeEvents
import com.pellelix.islamic.models.Ayah
import com.pellelix.islamic.models.User
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.services.audios.AyahAudioService
import com.pellelix.islamic.utils.Tools

import de.hdodenhof.circleimageview.CircleImageView

import org.greenrobot.eventbus.EventBus

/**
 * The base constructor only opens the database handle and reads recType; subclasses must call
 * bindViews themselves.
 */
open class AudioOption(var ctx: BaseActivity, var user: User?) {
    /**
     * isPause and isPlay together pick the branch in playPause. play sets them only for the ayah
     * type, and stopPlayAudio and the pause branch reset them.
     */
    var isPause = true
    @JvmField
    var isPlay: Boolean = false
    /**
     * Repeat count shown in loopAyahTV. 0 marks the endless setting, so the next click wraps it
     * back to 1.
     */
    private var loop = 1
    var playImg: ImageView? = null
    var stopPlayImg: ImageView? = null
    var repeatIV: ImageView? = null
    var loopAyahImg: ImageView? = null
    private var playProgressBar: ProgressBar? = null
    var loopLayout: ConstraintLayout? = null
    var changeMoqrieLayout: LinearLayout? = null
    var moqrieTV: TextView? = null
    var MoqrieImg: CircleImageView? = null
    private var loopAyahTV: TextView? = null
    var playerProgress: ProgressBar? = null
    var blockPlayer: View? = null
    var databaseAccess: DatabaseAccess
    /**
     * Recitation type read from the launching intent. It is sent to the service and to the
     * recitation dialog, and 3 selects the teacher recitation in AyahAudioOption.
     */
    var recType = 0

    open fun bindViews() {
        playImg = ctx.findViewById(R.id.playImg)
        stopPlayImg = ctx.findViewById(R.id.stopPlayImg)
        repeatIV = ctx.findViewById(R.id.repeatIV11)
        loopAyahImg = ctx.findViewById(R.id.loopAyahImg)
        playProgressBar = ctx.findViewById(R.id.playProgressBar)
        loopLayout = ctx.findViewById(R.id.loopLayout)
        changeMoqrieLayout = ctx.findViewById(R.id.changeMoqrieLayout)
        moqrieTV = ctx.findViewById(R.id.moqrieTV)
        MoqrieImg = ctx.findViewById(R.id.MoqrieImg)
        loopAyahTV = ctx.findViewById(R.id.loopAyahTV)
        playerProgress = ctx.findViewById(R.id.playerProgress)
        blockPlayer = ctx.findViewById(R.id.blockPlayer)
        // This spinner is shown and hidden by AyahAudioOption.showProgress and hideProgress.
        val fadingCircle: Sprite = FadingCircle()
        playerProgress?.setIndeterminateDrawable(fadingCircle)
    }

    open fun handelListener() {
        stopPlayImg!!.setOnClickListener { stopPlayAudio() }
        loopLayout!!.setOnClickListener { v: View ->
            v.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.image_click))
            PrefUtils.setCurrentUser(user, ctx)
            val audioEvents = AudioEvents()
            audioEvents.setPlay("loop")
            // Starting from 1, clicks step the count to 2, 3, then 4, which is sent as 4 but
            // stored as 0. The next click turns 0 into 1, so the cycle shown is 2, 3, endless, 1.
            if (loop > 3) loop = 1 else loop++
            // A count of 4 means endless repetition
            if (loop == 4) {
                audioEvents.setLoop(loop)
                loop = 0
                loopAyahTV!!.text = "\u221e"
            } else {
                loopAyahTV!!.text = "" + loop
                audioEvents.setLoop(loop)
            }
            audioEvents.setType("ayah")
            EventBus.getDefault().post(audioEvents)
        }
    }

    /**
     * Stops the service outright rather than posting an event, then resets the play icon, the
     * highlight and the repeat count to 1.
     */
    fun stopPlayAudio() {
        ctx.closeHeader()
        Glide.with(ctx).load(R.drawable.play).into(playImg!!)
        isPause = true
        isPlay = false
        val playIntent = Intent(ctx, AyahAudioService::class.java)
        ctx.stopService(playIntent)
        ctx.clearHighLight()
        loop = 1
        loopAyahTV!!.text = "" + loop
    }

    /**
     * When paused, plays; when playing, posts a pause event of the given type and swaps the icon
     * back to play. If both flags are false, nothing happens.
     */
    fun playPause(type: String) {
        val audioEvents = AudioEvents()
        if (isPause) {
            play(type)
        } else if (isPlay) {
            Glide.with(ctx).load(R.drawable.play).into(playImg!!)
            audioEvents.setPlay("pause")
            audioEvents.setType(type)
            EventBus.getDefault().post(audioEvents)
            isPause = true
            isPlay = false
        }
    }

    /**
     * The service is started only when it is not running; otherwise the command reaches it as an
     * AudioEvent, so the intent extras matter only on first start.
     */
    fun play(type: String) {
        user = PrefUtils.getCurrentUser(ctx)
        val ayah = user?.ayah
        val audioEvents = AudioEvents()
        audioEvents.setPlay("play")
        val playIntent = Intent(ctx, AyahAudioService::class.java)
        playIntent.putExtra("play", "play")
        playIntent.putExtra("rec_type", recType)
        if (type == "ayah") {
            databaseAccess.open()
            // Reloads the ayah from the database so the stored user carries fresh data before the
            // theme event of type 4 and the service read it.
            val newAyah = databaseAccess.getAyahById(ayah!!.ayahHelper!!, ayah.id, false)
            databaseAccess.close()
            user!!.ayah = newAyah
            PrefUtils.setCurrentUser(user, ctx)
            val themeEvents = ThemeEvents()
            themeEvents.setType(4)
            EventBus.getDefault().post(themeEvents)
            if (Tools.isAudioServiceRunning(ctx, AyahAudioService::class.java)) {
                audioEvents.setType(type)
                EventBus.getDefault().post(audioEvents)
            } else {
                playIntent.putExtra("type", type)
                ctx.startService(playIntent)
            }
            isPause = false
            isPlay = true
            Glide.with(ctx).load(R.drawable.pause).into(playImg!!)
            changeProgress(newAyah)
        } else if (type == "tafser") {
            if (Tools.isAudioServiceRunning(ctx, AyahAudioService::class.java)) {
                audioEvents.setType(type)
                EventBus.getDefault().post(audioEvents)
            } else {
                playIntent.putExtra("type", type)
                ctx.startService(playIntent)
            }
        }
    }

    /**
     * Shows the position within the sura: for a sura of 7 ayahs at ayah 3, the bar reads 3 of 7. A
     * null ayah throws.
     */
    fun changeProgress(ayah: Ayah?) {
        val suraNum = ayah!!.suraNum
        databaseAccess.open()
        val suraLength = databaseAccess.getSuraLength(suraNum)
        databaseAccess.close()
        playProgressBar!!.max = suraLength
        playProgressBar!!.progress = ayah.ayahNum
    }

    fun changePosition(audioEvents: AudioEvents) {
        // Every other event is ignored.
        if (audioEvents.getEvent() == "change_ayah_highlight") {
            // pageNum is read before and after reloading the user, so the pager moves only when
            // the highlighted ayah is on another page. Page 5 becomes pager item 4 because pager
            // items count from 0.
            val ayahNum = user!!.ayah!!.pageNum
            user = PrefUtils.getCurrentUser(ctx)
            val newAyahNum = user!!.ayah!!.pageNum
            if (ayahNum != newAyahNum) {
                // Arabic uses the QuranPagesActivity pager; every other language uses the
                // translation pager.
                if (ctx.language == "ar") {
                    QuranPagesActivity.mPager?.currentItem = newAyahNum - 1
                } else {
                    QuranTransPagesActivity.mPager?.currentItem = newAyahNum - 1
                }
            }
            val themeEvents = ThemeEvents()
            themeEvents.setType(4)
            EventBus.getDefault().post(themeEvents)
            changeProgress(user!!.ayah!!)
        }
    }

    /**
     * Runs after the property initializers above and before any subclass init, so recType is set
     * when AyahAudioOption.initViews reads it.
     */
    init {
        databaseAccess = DatabaseAccess.getInstance(ctx, null)
        val bundle = ctx.intent.extras
        try {
            // Extras without the key give 1, while no extras at all leave recType at 0.
            recType = if (bundle!!.containsKey("rec_type")) bundle.getInt("rec_type") else 1
        } catch (e: NullPointerException) {
            // No extras: recType keeps its default
        }
    }
}
