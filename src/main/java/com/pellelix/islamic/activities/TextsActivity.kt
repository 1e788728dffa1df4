/*
 * Shows a paged Arabic text with a play/pause button and a text-size panel, and keeps them in step
 * with NormalAudioService through EventBus. bindViews must run before initViews and
 * handelListener, because both use the views with !!. The first play tap starts the service with a
 * MediaEvent extra; later taps post MediaEvent pause or play actions. The service sends back
 * "position" and "stop" events, which move the pager or reset the icon. isPlay is the single flag
 * behind the play icon, and every onPause and onStop stops the audio and clears it.
 */
package com.pellelix.islamic.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.duolingo.open.rtlviewpager.RtlViewPager
import com.pellelix.islamic.R
import com.pellelix.islamic.adapters.ViewPagerAdapter
import com.pellelix.islamic.events.MediaEvent
import com.pellelix.islamic.events.TextSizeEvents
import com.pellelix.islamic.helpers.UpDownAnimation
import com.pellelix.islamic.services.audios.NormalAudioService
import com.pellelix.islamic.utils.Tools
import com.rbrooks.indefinitepagerindicator.IndefinitePagerIndicator
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class TextsActivity : BaseActivity() {

    protected var ctx: Context? = null
    protected var mPager: RtlViewPager? = null
    protected var progress: ProgressBar? = null
    protected var menuImgLayout: LinearLayout? = null
    protected var headerTV: TextView? = null
    /**
     * Filled by position in bindViews: index 0 is play/pause and index 2 toggles the font panel.
     * Indexes 1 and 3 get repeat and share icons but no listener here.
     */
    protected var menuImg: Array<ImageView>? = null
    protected var dotsIndicator: IndefinitePagerIndicator? = null
    private var fontLayout: LinearLayout? = null

    private var increaseFontIV: ImageView? = null
    private var decreaseFontIV: ImageView? = null
    private var backIV: ImageView? = null
    protected var tracks: ArrayList<String>? = null
    protected var server: String? = null
    var text_type: String? = null
    /**
     * Changes by one per tap with no bound here; three increases from 17 post 20 in
     * TextSizeEvents.
     */
    protected var size: Int = 17
    protected var myPagesAdapter: ViewPagerAdapter? = null
    protected var isPlay = false
    private var upDownAnimation: UpDownAnimation? = null
    private var isFontOpen = false
    var audioStoragePath: String? = null
    var name: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        language = "ar"
        ctx = this
        // Starts empty so the non-null check in startService can pass before any tracks are added.
        this.tracks=ArrayList()

    }

    override fun handelListener() {
        backIV!!.setOnClickListener { onBackPressed() }
        menuImg!![2].setOnClickListener {
            if (isFontOpen)
                closeFont()
            else
                openFont()
        }

        increaseFontIV!!.setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(act, R.anim.image_click))
            size++
            resizeText()

        }
        decreaseFontIV!!.setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(act, R.anim.image_click))

            size--
            resizeText()

        }
        menuImg!![0].setOnClickListener {
            play()
        }

    }

    private fun play() {
        val state:Boolean
        // When the service is not running, launching it is what starts playback; otherwise the
        // running service is toggled by event.
        if (!Tools.isAudioServiceRunning(ctx!!, NormalAudioService::class.java))
        {
            // Starting the service begins playback
            startService()
            state = true
        }   else{
            if (isPlay){
                // Sends the current page index so the service knows the position. The storage path
                // is sent as empty here, unlike in startService.
                EventBus.getDefault().post(MediaEvent("",text_type!!,name!!,server!!,tracks!!,mPager!!.currentItem,"pause"))
                // Playing becomes paused, so the new state is false.
                state = !isPlay
            }else{

                EventBus.getDefault().post(MediaEvent("",text_type!!,name!!,server!!,tracks!!,mPager!!.currentItem,"play"))
                state=!isPlay;
            }

        }
        isPlay=state
        changeMediaUI()
    }

    private fun changeMediaUI() {
        if (isPlay)
            Glide.with(ctx!!).load(R.drawable.ic_menu_pause).apply(options).into(menuImg!![0])
        else

            Glide.with(ctx!!).load(R.drawable.ic_menu_play).apply(options).into(menuImg!![0])


    }

    private fun startService() {
        val audioStoragePath = audioStoragePath
        val text_type = text_type
        val name = name
        val server = server
        val tracks = tracks
        val mPager = mPager
        // Local copies let Kotlin smart-cast the mutable properties. If any of the six values is
        // null, no service is launched and no error is shown.
        if(audioStoragePath!=null&&mPager!=null&&text_type!=null&&name!=null&&server!=null&&tracks!=null) {
            val media =
                MediaEvent(
                    audioStoragePath,
                    text_type,
                    name,
                    server,
                    tracks,
                    mPager.currentItem,
                    "play"
                )
            val intent = Intent(ctx, NormalAudioService::class.java)
            intent.putExtra("media", media)
            intent.putExtra("type", text_type)
            intent.putExtra("play", "play")
            startService(intent)
        }
    }




    override fun onStart() {
        super.onStart()
        // The guard avoids registering twice, because EventBus throws if a subscriber is
        // registered while already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MediaEvent) {
        // "position" moves the pager to the index the service reports, and "stop" resets the icon
        // to play. Any other action is ignored.
        when (event.action) {
            "position" -> mPager!!.currentItem = event.position
            "stop" -> {
                isPlay = false
                changeMediaUI()
            }
        }
    }


    override fun onPause() {
        super.onPause()
        // Audio stops whenever the activity leaves the foreground, so isPlay is cleared to match.
        // The next play tap then finds no service and launches it again.
        stopAllAudioServices()
        isPlay = false
    }

    override fun onStop() {
        super.onStop()
        stopAllAudioServices()
        isPlay = false

        // Pairs with the registration in onStart, so events stop arriving while the activity is
        // stopped.
        EventBus.getDefault().unregister(this)
    }


    open fun initViews() {
        upDownAnimation = UpDownAnimation()
        menuImg!![3].visibility = View.VISIBLE

        var icons
                : IntArray = intArrayOf(
            R.drawable.ic_menu_play,
            R.drawable.ic_menu_repeat,
            R.drawable.ic_font_size,
            R.drawable.moushaf_sub_menu_share
        )


        // Maps icons[i] to menuImg[i]; both arrays hold exactly four entries.
        for (i in 0..3)

            Glide.with(act).load(icons[i])
                .into(menuImg!![i])

        Glide.with(act).load(R.drawable.moushaf_back_icon).into(backIV!!)

    }

    private fun closeFont() {
        isFontOpen = false
        // Disables the size buttons while the panel is hidden, so they cannot take taps off
        // screen.
        if (upDownAnimation != null) upDownAnimation!!.bottomSlideDown(fontLayout)

        if (increaseFontIV != null) increaseFontIV!!.isClickable = false
        if (decreaseFontIV != null) decreaseFontIV!!.isClickable =
            false
    }

    private fun openFont() {
        isFontOpen = true
        if (upDownAnimation != null)
            // Re-enables the size buttons that closeFont disabled.
            upDownAnimation!!.bottomSlideUp(fontLayout!!)
        if (increaseFontIV != null)
            increaseFontIV!!.isClickable = true
        if (decreaseFontIV != null)
            decreaseFontIV!!.isClickable = true
    }

    override fun bindViews() {
        fontLayout = findViewById(R.id.fontLayout)
        increaseFontIV = findViewById(R.id.increaseFontIV)
        decreaseFontIV = findViewById(R.id.decreaseFontIV)
        backIV = findViewById(R.id.menuImg)
        headerTV = findViewById(R.id.headerSuraNameTV)
        mPager = findViewById(R.id.pager)
        dotsIndicator = findViewById(R.id.dots_indicator)
        progress = findViewById(R.id.progressMoushaf)
        menuImgLayout = findViewById(R.id.menuImgLayout)
        menuImg = arrayOf(
            findViewById(R.id.iconIV1),
            findViewById(R.id.iconIV2),
            findViewById(R.id.iconIV3),
            findViewById(R.id.iconIV4)

        )
    }

    private fun resizeText() {
        val event = TextSizeEvents()

        event.size = size
        // Subscribers that show the text are expected to apply this size; nothing in this class
        // resizes views directly.
        EventBus.getDefault().post(event)

    }

    /**
     * Lets subclasses tell a running service the pager's current index, for example after a swipe.
     * Nothing is posted when the service is not running.
     */
    protected fun changeMediaPos(){
        if (Tools.isAudioServiceRunning(ctx!!, NormalAudioService::class.java))
        {

            EventBus.getDefault().post(
                MediaEvent(audioStoragePath!!,text_type!!,
                    name!!,
                    server!!,
                    tracks!!,mPager!!.currentItem,
                    "position"
                )
            )
        }
    }


}
