/*
 * Shows Quran pages in a full-screen reader and coordinates the ayah menus, the page-details
 * header and the ayah audio player around one pager. onCreate sets up the window and views, then
 * builds the menu helpers, AyahAudioOption and PagerUI, and registers with EventBus so audio
 * highlight, stop and buffering events reach the audio option on the main thread. The header and
 * bottom area switch between the audio player and the page details depending on whether
 * AyahAudioService is running. The flags pageDetailsVisible and moshufMenuVisible record what is
 * on screen, and the lifecycle methods, back handling and menu methods read and update them. The
 * pager is held in a companion field, so it is shared across instances and is set in bindViews and
 * cleared in onDestroy.
 */
package com.pellelix.islamic.activities.quran_pages

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.duolingo.open.rtlviewpager.RtlViewPager
import com.franmontiel.localechanger.LocaleChanger
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.events.AudioEvents
import com.pellelix.islamic.events.BufferEvent
import com.pellelix.islamic.fragments.dialog.MofserDialogFragment
import com.pellelix.islamic.fragments.dialog.TafserDialogFragment
import com.pellelix.islamic.helpers.UpDownAnimation
import com.pellelix.islamic.helpers.quran_pages.menu.CopyMenuItem
import com.pellelix.islamic.helpers.quran_pages.menu.ErabMenuItem
import com.pellelix.islamic.helpers.quran_pages.menu.MarkMenuItem
import com.pellelix.islamic.helpers.quran_pages.menu.ShareMenuItem
import com.pellelix.islamic.helpers.quran_pages.menu.TafserMenuItem
import com.pellelix.islamic.helpers.quran_pages.menu.ThemeMenuItem
import com.pellelix.islamic.helpers.quran_pages.menu.audio.AyahAudioOption
import com.pellelix.islamic.helpers.quran_pages.ui.PagerUI
import com.pellelix.islamic.helpers.quran_pages.ui.SearchUI
import com.pellelix.islamic.models.Mofser
import com.pellelix.islamic.models.User
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.services.audios.AyahAudioService
import com.pellelix.islamic.utils.MoshufUtils
import com.pellelix.islamic.utils.Tools

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements SendMofser so that a Mofser picked in the mofser dialog can be handed on to the open
 * tafser dialog through sendData.
 */
open class QuranPagesActivity : BaseActivity(), MofserDialogFragment.SendMofser {
    lateinit var ayahAudioOption: AyahAudioOption
    private lateinit var thajudMenuImg: ImageView
    private lateinit var bottomArrowImg: ImageView
    private lateinit var ctx: Context
    lateinit var searchUI: SearchUI
    lateinit var copyMenuItem: CopyMenuItem
    lateinit var shareMenuItem: ShareMenuItem
    lateinit var tafserMenuItem: TafserMenuItem
    lateinit var erabMenuItem: ErabMenuItem
    lateinit var markMenuItem: MarkMenuItem
    private lateinit var upDownAnimation: UpDownAnimation
    lateinit var moshufMenuLayout: LinearLayout
    private lateinit var pageDetailsLayout: RelativeLayout
    lateinit var themeMenuItem: ThemeMenuItem
    var pagerUI: PagerUI? = null
    private lateinit var user: User
    protected lateinit var showQuranListLayout: LinearLayout
    /**
     * Starts true, so the first closeHeader call hides the navigation bar and the first showHeader
     * call does not try to show it again.
     */
    var  pageDetailsVisible = true
    /**
     * Set true by showMoshufMenu and false by closeMoshufMenu; onStart, onStop and onBackPressed
     * read it to decide whether to close the menu.
     */
    var moshufMenuVisible = false // aya menu
    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires window features to be requested before any content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
         /*--------- to turn on Full screen ------------*/
        val metrics = DisplayMetrics()
        // The measured width and height are only written to the log and are not used anywhere
        // else.
        windowManager.defaultDisplay.getMetrics(metrics)
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        Log.d("width_height11", "$width  $height")
        val window = this.window
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
         super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quran_pages)
        language = "ar"
        current_activity = "QuranPagesActivity"


        /*------ end of Full Screen ----------*/;
        bindViews()

        ctx = this
        // The non-null assertion throws if no current user is stored in preferences.
        user = PrefUtils.getCurrentUser(ctx)!!

        // keep Screen ON or Not according to user preferences
        if (user.screenOn!!)
            // The keep-screen-on flag is added only when the user's setting is true; otherwise the
            // system timeout applies.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Animations
        upDownAnimation = UpDownAnimation()

        // show bottom arrow
        bottomArrowImg.visibility = View.VISIBLE

        // init searchUI
        searchUI = SearchUI(this)

        // The copy, share, tafser and erab helpers are built before PagerUI, and
        // closeMoshufMenuItems calls all of them later.
        copyMenuItem = CopyMenuItem(this, user)
        shareMenuItem = ShareMenuItem(this, user)
        tafserMenuItem = TafserMenuItem(this)
        erabMenuItem = ErabMenuItem(this)

        // onStart registers again only when isRegistered is false, so this first registration is
        // not duplicated when the activity starts.
        EventBus.getDefault().register(this)
        // Must be created before PagerUI, which takes it as a constructor argument. The non-null
        // extras assertion means the activity has to be started with extras; a "play" extra of
        // true starts ayah audio at once and shows the header.
        ayahAudioOption = AyahAudioOption(this, user)
        val extras = intent.extras!!
        if (extras.containsKey("play")) {
            val startPlay = intent.getBooleanExtra("play", false)
            if (startPlay) {
                ayahAudioOption.play("ayah")
                showHeader()
            }
        }


        // init pager
        pagerUI = PagerUI(ayahAudioOption, searchUI, mPager!!, user, act)
        // Init ayah menu items : Theme - Mark
        themeMenuItem = ThemeMenuItem(this, user, null)
         // Created after PagerUI. closeMoshufMenuItems needs both these helpers to be initialised
         // before it can run.
         markMenuItem = MarkMenuItem(this)

        navMenu()
        handelListener()
    }

    /**
     * A highlight-change event moves the highlighted ayah. The stop flag is checked only when the
     * event is not a highlight change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(audioEvents: AudioEvents) {
        if (audioEvents.event == "change_ayah_highlight")
            ayahAudioOption.changePosition(audioEvents)
        else if (audioEvents.play == "stop")
            ayahAudioOption.stopPlayAudio()
    }

    /**
     * Shows the audio option's progress indicator while buffering and hides it once buffering
     * ends.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(bufferingEvent:BufferEvent) {
        if (bufferingEvent.isBuffer)
           ayahAudioOption.showProgress()
        else
          ayahAudioOption.hideProgress()
    }


    /**
     * The tahajud image opens the other moshuf with the argument 1 and then finishes this
     * activity, so the two readers are not both kept on the back stack.
     */
    override fun handelListener() {
        super.handelListener()
        showQuranListLayout.setOnClickListener { showQuranListDialog("main") }
        thajudMenuImg.setOnClickListener {
            runTahajudMoshuf(1)
            finish()
        }
    }



    fun showMoshufMenu() {
        moshufMenuVisible = true
        fadeInAnimation(moshufMenuLayout)
    }

    /**
     * Index 0 matches none of the numbered items, so every open item is closed. The ayah highlight
     * is kept while the audio service runs, so the ayah being played stays marked.
     */
    override fun closeMoshufMenu() {
        closeMoshufMenuItems(0)
        moshufMenuVisible = false
        fadeOutAnimation(moshufMenuLayout)
        if (!Tools.isAudioServiceRunning(ctx, AyahAudioService::class.java))
            clearHighLight()
    }
    override fun clearHighLight(){
        super.clearHighLight()
    }

    /*---- Close open items like ( theme,copy ,...etc ) except the one with the given item number -----*/
    override fun closeMoshufMenuItems(index: Int) {

        // Item numbers are 1 theme, 2 copy, 3 share, 4 tafser, 5 mark and 6 erab. For example,
        // index 2 leaves the copy menu open and closes any other visible item without animation
        // (false).
        if (index != 1)
            if (themeMenuItem.themeMenuVisible)
                themeMenuItem.closeThemeMenu(false)
        if (index != 2)
            if (copyMenuItem.copyMenuVisible)
                copyMenuItem.closeCopyMenu(false)
        if (index != 3)
            if (shareMenuItem.shareMenuVisible)
                shareMenuItem.closeShareMenu(false)
        if (index != 4)
            if (tafserMenuItem.tafserMenuVisible)
                tafserMenuItem.closeTafserMenu(false)
        if (index != 5)
            if (markMenuItem.markMenuVisible)
                markMenuItem.closeMarkMenu(false)
        if (index != 6)
            if (erabMenuItem.erabMenuVisible)
                erabMenuItem.closeErabMenu(false)
    }

    /**
     * When audio is running, the player slides up, bottom details are hidden, audio clicks are
     * enabled and the seek bar is disabled. Otherwise bottom details slide up, the player is
     * hidden, audio clicks are disabled and the seek bar is enabled.
     */
    override fun showHeader() {
        // check if page details are never visible
        if (!pageDetailsVisible) {
            // Runs only when the header changes from hidden to shown; in that case the tafser for
            // the ayah is also shown, but only for the HAFS moshuf type.
            showNavigationBar()
            pageDetailsVisible = true
            // show tafser ( aya details )
            if (moshufType == MoshufUtils.HAFS) {
                if (tafserMenuItem != null)
                    tafserMenuItem.showTafserAyah("ayah", true)
            }
        }

        // slide page details down
        if (upDownAnimation != null) {
            upDownAnimation.headerSlideDown(pageDetailsLayout, 100)
        }

        // check if audio is running to show its layout
        if (Tools.isAudioServiceRunning(ctx, AyahAudioService::class.java)) {
            if (upDownAnimation != null) {
                upDownAnimation.bottomSlideUp(playerLayout!!)
            }
                // hide other bottom menu
            bottomDetailsLayout?.visibility = View.INVISIBLE

            if (ayahAudioOption != null) {
                ayahAudioOption!!.activateClick()
            }
            try {
                if (pagerUI != null) {
                    pagerUI!!.deActivateSeekerBar()
                }
            } catch (e: NullPointerException) {
            }

        } else {
            if (upDownAnimation != null) {
                upDownAnimation.bottomSlideUp(bottomDetailsLayout!!)
            }
            if (playerLayout != null) {
                playerLayout!!.visibility = View.INVISIBLE

            }
            if (ayahAudioOption != null) {
                ayahAudioOption!!.deActivateClick()
            }

            if (pagerUI != null) {
                pagerUI!!.activateSeekerBar()
            }
        }
    }

    /**
     * Mirrors showHeader: it slides the header up and slides down whichever bottom panel matches
     * the audio state, hiding the other one.
     */
    override fun closeHeader() {
        // check if page details are visible
        if (pageDetailsVisible) {
            hideNavigationBar()
          pageDetailsVisible = false
        }
        upDownAnimation.headerSlideUp(pageDetailsLayout, 100)

        // check if audio is running
        if (Tools.isAudioServiceRunning(ctx, AyahAudioService::class.java))
        {
            // hide other bottom menu
            upDownAnimation.bottomSlideDown(playerLayout)
            bottomDetailsLayout!!.visibility = View.INVISIBLE
        }
        else {
            upDownAnimation.bottomSlideDown(bottomDetailsLayout)
            playerLayout!!.visibility = View.INVISIBLE

        } 


        // deActivate menu click
        ayahAudioOption.deActivateClick()
        // Audio-option clicks and the seek bar are both disabled whether or not audio is playing,
        // and both stay off until showHeader runs.
        pagerUI!!.deActivateSeekerBar()
    }



    /**
     * Also assigns the inherited bottomDetailsLayout and playerLayout and the shared mPager. This
     * must run before PagerUI is built, because onCreate passes mPager to it with a non-null
     * assertion.
     */
    override fun bindViews() {

        super.bindViews()
        pageDetailsLayout = findViewById(R.id.pageDetailsLayout)
        bottomDetailsLayout = findViewById(R.id.bottomDetailsLayout)
        playerLayout = findViewById(R.id.playerLayout)
        moshufMenuLayout = findViewById(R.id.moshufMenuLayout)
        bottomArrowImg = findViewById(R.id.bottomArrowImg)
        showQuranListLayout = findViewById(R.id.showQuranListLayout)
        mPager = findViewById(R.id.pager)
        thajudMenuImg = findViewById(R.id.thajudMenuImg)

    }


    override fun sendData(mofser: Mofser?) {
        // The cast fails when no fragment with the tafser tag is attached, so this method expects
        // the tafser dialog to be open.
        val tafserDialogFragment = supportFragmentManager.findFragmentByTag(TafserDialogFragment.TAG_TAFSER) as TafserDialogFragment
        //communicate with fragment
        tafserDialogFragment.displayReceivedData(mofser!!)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with the locale chosen through LocaleChanger before the activity
        // uses it.
        val context = LocaleChanger.configureBaseContext(newBase)
        super.attachBaseContext(context)
    }

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        // When audio is still playing on return, a synthetic highlight-change event brings the
        // highlighted ayah in line with playback.
        if (Tools.isAudioServiceRunning(ctx, AyahAudioService::class.java)) {
            // change highlight
            val audioEvents = AudioEvents()
            audioEvents.event = "change_ayah_highlight"
            ayahAudioOption.changePosition(audioEvents)
        }
        // Exit full screen
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The header is shown first so the layouts match the current audio state, and the delayed
        // task below then hides it again.
        showHeader()


        // After 100 ms, an open ayah menu is closed; if no menu is open but the header is visible,
        // the header is closed, leaving a plain reading view.
        Handler().postDelayed({

            // if view as reading open - close moshaf menu
            if (moshufMenuVisible)
                closeMoshufMenu()

            // if header visible ( page details , scroll details , .... )
            else if (pageDetailsVisible)
                closeHeader()

        }, 100)
    }

    /**
     * Closes the menu and header and unregisters, so no EventBus events are delivered while the
     * activity is stopped.
     */
    override fun onStop() {
        super.onStop()
        if (moshufMenuVisible)
            closeMoshufMenu()
        EventBus.getDefault().unregister(this)
        if (pageDetailsVisible)
             closeHeader()
    }

    override fun onDestroy() {
        super.onDestroy()
        // On a configuration change such as rotation, playback continues and mPager is kept; only
        // a real destroy stops the audio service and clears the pager.
        if (!isChangingConfigurations) {
            if (Tools.isAudioServiceRunning(ctx, AyahAudioService::class.java))
                stopService(Intent(ctx, AyahAudioService::class.java)) // clear player if close Activity
            mPager = null
        }
    }


    /**
     * Back presses close things in this order: drawer, search filter, ayah menu. Only when none of
     * these is open does back stop any running audio and leave the activity.
     */
    override fun onBackPressed() {
        if (drawer.isDrawerOpen(Gravity.START))
            drawer.closeDrawer(Gravity.START)
        else if (searchUI.searchFilterVisible)
            searchUI!!.closeSearchFilter()
        else if (moshufMenuVisible)
            closeMoshufMenu()
        else {
            if (Tools.isAudioServiceRunning(ctx, AyahAudioService::class.java))
                ayahAudioOption.stopPlayAudio()
            super.onBackPressed()
        }
    }

    companion object {
        @JvmField
        var mPager: RtlViewPager? = null
    }


}
