/*
 * Shows Quran pages with their translation in a full-screen pager, set up for the user and
 * translation language stored in preferences. onCreate binds views first, then sets the header
 * state and menu helpers, and builds PagerUI from the static pager, the audio option and the
 * search UI. EventBus carries audio events to the ayah audio option and carries theme events out
 * when the translation toggle is tapped. The visibility flags and whether the ayah audio service
 * is running decide what back presses close and what the header shows.
 */
package com.pellelix.islamic.activities.quran_pages

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.GravityCompat
import com.bumptech.glide.Glide
import com.duolingo.open.rtlviewpager.RtlViewPager
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.events.AudioEvents
import com.pellelix.islamic.events.ThemeEvents
import com.pellelix.islamic.helpers.quran_pages.menu.CopyMenuItem
import com.pellelix.islamic.helpers.quran_pages.menu.MarkMenuItem
import com.pellelix.islamic.helpers.quran_pages.menu.ShareMenuItem
import com.pellelix.islamic.helpers.quran_pages.menu.ThemeMenuItem
import com.pellelix.islamic.helpers.quran_pages.menu.audio.AyahAudioOption
import com.pellelix.islamic.helpers.quran_pages.ui.PagerUI
import com.pellelix.islamic.helpers.quran_pages.ui.SearchUI
import com.pellelix.islamic.models.Language
import com.pellelix.islamic.models.User
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.services.audios.AyahAudioService
import com.pellelix.islamic.utils.Tools
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class QuranTransPagesActivity: BaseActivity() {

    @JvmField var searchUI: SearchUI? = null
    var shareMenuItem: ShareMenuItem? = null
    @JvmField var ayahAudioOption: AyahAudioOption? = null
    @JvmField var pagerUI: PagerUI? = null
    var markMenuItem: MarkMenuItem? = null
    var themeMenuItem: ThemeMenuItem? = null
    var copyMenuItem: CopyMenuItem? = null
    private var earabImg: ImageView? = null
    private var tafserMenuImg: ImageView? = null
    private var tafserImg: ImageView? = null
    private var headerStarIV: ImageView? = null
    private var flagIV: ImageView? = null
    private var bottomArrowImg: ImageView? = null
    private var TransMenuImg: ImageView? = null
    private var pageDetailsLayout: RelativeLayout? = null
    private var showQuranListLayout: LinearLayout? = null
    private var moshufMenuLayout: LinearLayout? = null
    @JvmField var moshufMenuVisible = false
    @JvmField var pageDetailsVisible = false
    @JvmField var arabicIsVisible = true

    private var user: User? = null
    var languageTrans : Language? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title feature and the full-screen flag are requested before setContentView, because
        // Android requires window features to be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quran_translation)


        language = "en"
        current_activity = "QuranTransPagesActivity"
        currentTranslations = ArrayList()
        user = PrefUtils.getCurrentUser(act)
        // Keeps the display awake only when the stored user has screen-on enabled.
        if (user!!.screenOn!!)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        languageTrans = user!!.ayah!!.ayahHelper!!.language

        // bindViews must come first: closeHeader and initView dereference the bound views with !!,
        // and PagerUI below needs the pager that bindViews stores.
        bindViews()
        closeHeader()
        initView()

        navMenu()
        searchUI = SearchUI(this)
        copyMenuItem = CopyMenuItem(this, user)
        shareMenuItem = ShareMenuItem(this, user)
        // Registered here, and again in onStart only if not already registered, because EventBus
        // rejects registering the same subscriber twice.
        EventBus.getDefault().register(this)
        ayahAudioOption = AyahAudioOption(this, user)
        handelListener()
        pagerUI = PagerUI(
            ayahAudioOption!!, searchUI!!, mPager!!, user,
            act!!
        )
        themeMenuItem = ThemeMenuItem(
            this, user,
            null
        )
        markMenuItem = MarkMenuItem(this)

    }

    private fun initView() {

        pageDetailsLayout!!.visibility = View.VISIBLE
        headerStarIV!!.visibility = View.GONE
        flagIV!!.visibility = View.VISIBLE
        // Glide loads the translation's flag image from a remote URL built from the language's
        // flagImage path.
        Glide.with(act!!)
            .load("http://api.app.example/" + languageTrans!!.flagImage)
            .into(flagIV!!)
        bottomArrowImg!!.visibility = View.VISIBLE
        tafserMenuImg!!.visibility = View.GONE
        tafserImg!!.visibility = View.GONE
        earabImg!!.visibility = View.GONE
        TransMenuImg!!.visibility = View.VISIBLE
    }

    override fun handelListener() {


        showQuranListLayout!!.setOnClickListener {
            showQuranListDialog("main")
        }

        TransMenuImg!!.setOnClickListener {
            // Flips the Arabic-visibility flag and posts a ThemeEvents with type 7 so that
            // subscribers can redraw the pages.
            arabicIsVisible = !arabicIsVisible
            var themeEvents = ThemeEvents()
            themeEvents.type = 7
            EventBus.getDefault().post(themeEvents)
        }


    }

    override fun bindViews() {
        super.bindViews()
        pageDetailsLayout = findViewById(R.id.pageDetailsLayout)
        headerStarIV = findViewById(R.id.headerStarIV)
        flagIV = findViewById(R.id.flagIV)
        mPager = findViewById(R.id.pager)
        bottomArrowImg = findViewById(R.id.bottomArrowImg)
        showQuranListLayout = findViewById(R.id.showQuranListLayout)
        moshufMenuLayout = findViewById(R.id.moshufMenuLayout)
        tafserMenuImg = findViewById(R.id.tafserMenuImg)
        earabImg = findViewById(R.id.erabImg)
        tafserImg = findViewById(R.id.tafserMenuImg)
        TransMenuImg = findViewById(R.id.TransMenuImg)
        bottomDetailsLayout = findViewById(R.id.bottomDetailsLayout)
        playerLayout = findViewById(R.id.playerLayout)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(events: AudioEvents?) {
        ayahAudioOption!!.changePosition(events!!)
    }

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // When audio is already playing on return to the screen, a synthetic change_ayah_highlight
        // event brings the ayah highlight back in step with playback.
        if (Tools.isAudioServiceRunning(act!!, AyahAudioService::class.java)) {
            val event = AudioEvents()
            event.event = "change_ayah_highlight"
            ayahAudioOption!!.changePosition(event)
        }
    }

    override fun onStop() {
        super.onStop()
        closeMoshufMenu()
        // Unregistering here and re-registering in onStart keeps audio events from reaching a
        // stopped activity.
        EventBus.getDefault().unregister(this)
    }



    override fun onDestroy() {
        super.onDestroy()
        if (Tools.isAudioServiceRunning(act!!, AyahAudioService::class.java)) {
            val audio_intent = Intent(act, AyahAudioService::class.java)
            stopService(audio_intent)
        }
        // mPager lives in the companion and outlives this instance, so it is cleared to drop the
        // reference to this activity's pager view.
        mPager = null
    }


    override fun closeMoshufMenu() {
        // Index 0 matches none of the indices kept open, so every sub-menu is closed. The
        // highlight is cleared only when no ayah audio is running, which leaves the playback
        // highlight in place.
        closeMoshufMenuItems(0)
        moshufMenuVisible = false
        moshufMenuLayout!!.visibility = View.GONE
        if (!Tools.isAudioServiceRunning(act!!, AyahAudioService::class.java)) {
            clearHighLight()
        }
    }

    override fun clearHighLight() {
        super.clearHighLight()

    }

    /**
     * index names the sub-menu to leave open: 1 theme, 2 copy, 3 share, 5 mark. For example, index
     * 2 closes theme, share and mark; any other value, such as 0 or 4, closes all four.
     */
    override fun closeMoshufMenuItems(index: Int) {
        if (index != 1) themeMenuItem!!.closeThemeMenu(false)
        if (index != 2) copyMenuItem!!.closeCopyMenu(false)
        if (index != 3) shareMenuItem!!.closeShareMenu(false)
        if (index != 5) markMenuItem!!.closeMarkMenu(false)
    }

    override fun showHeader() {
        // While audio is running, the player replaces the details bar. INVISIBLE rather than GONE
        // keeps each hidden layout's space.
        if (Tools.isAudioServiceRunning(act!!, AyahAudioService::class.java)) {
            playerLayout!!.visibility = View.VISIBLE
            bottomDetailsLayout!!.visibility = View.INVISIBLE

        } else {
            bottomDetailsLayout!!.visibility = View.VISIBLE
            playerLayout!!.visibility = View.INVISIBLE

        }

        pageDetailsVisible = true
    }

    override fun closeHeader() {
        bottomDetailsLayout!!.visibility = View.INVISIBLE
        playerLayout!!.visibility = View.INVISIBLE
        pageDetailsVisible = false
    }

    fun showMoshufMenu() {
        moshufMenuVisible = true
        moshufMenuLayout!!.visibility = View.VISIBLE
    }


    override fun onBackPressed() {

        // Each press closes at most one thing, in this order: drawer, search filter, page header,
        // moshuf menu. Only when none is open does it fall through to the superclass handling.
        if (drawer!!.isDrawerOpen(GravityCompat.START)) {
            drawer!!.closeDrawer(GravityCompat.START)
        } else if (searchUI!!.searchFilterVisible) {
            searchUI!!.closeSearchFilter()
        } else if (pageDetailsVisible) {
            closeHeader()
        } else if (moshufMenuVisible) {
            closeMoshufMenu()
        } else
            super.onBackPressed()

    }

    companion object {
        @JvmField var mPager: RtlViewPager? = null
        var TAG_TRANS = "translation_"
    }

}
