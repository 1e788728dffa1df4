/*
 * Shows the page images as one vertical list, with a timed scroll, a night background and a jump
 * to the text page view. onCreate reads the current user from PrefUtils to get the starting page
 * and night flag, then binds views, builds the SearchUI and sets up listeners. initViews reads a
 * CSV asset on an IO thread into pageMoshuf and imageUrls; on the main thread it builds the
 * PageImageAdapter, scrolls to the saved page and unlocks the menu. Each change re-reads the user
 * from preferences, edits it and writes it back. The position is saved only after loading has
 * finished.
 */
package com.pellelix.islamic.activities

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pellelix.islamic.R
import com.pellelix.islamic.adapters.PageImageAdapter
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.helpers.SpeedyLinearLayoutManager
import com.pellelix.islamic.helpers.UpDownAnimation
import com.pellelix.islamic.helpers.quran_pages.ui.SearchUI
import com.pellelix.islamic.models.Ayah
import com.pellelix.islamic.models.PageMoshuf
import com.pellelix.islamic.models.Tahajud
import com.pellelix.islamic.models.User
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.MoshufUtils

import es.dmoral.toasty.Toasty

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class TahajudImagesAct : BaseActivity() {
    private var tahajud: Tahajud? = null
    private var menuImgLayout: LinearLayout? = null
    private var tahajudLayout: ConstraintLayout? = null
    private var moveLayout: LinearLayout? = null
    private var moveIV: ImageView? = null
    private var nightIV: ImageView? = null
    private var moveDownIV: ImageView? = null
    private var moveTopIV: ImageView? = null
    private var decreaseFontIV: ImageView? = null
    private var increaseFontIV: ImageView? = null
    private var progress: ProgressBar? = null
    private var fontLayout: LinearLayout? = null
    private var fontOrMoshufIV: ImageView? = null
    private var tahajudRV: RecyclerView? = null
    private var bottomArrowImg: ImageView? = null
    private var showQuranListLayout: LinearLayout? = null
    private var menuLayout: LinearLayout? = null
    private var pageDetailsLayout: RelativeLayout? = null
    private var headerSuraNameTV: TextView? = null
    /**
     * isFontOpen and isMoveOpen are kept so at most one bottom panel is open: openFont closes the
     * move panel and openMove closes the font panel.
     */
    private var isFontOpen = false
    private var isMoveOpen = false
    /**
     * True from startScroll until the list goes idle or stopScroll is called.
     */
    var isScrolled = false
    var layoutManager: SpeedyLinearLayoutManager? = null
    var searchUI: SearchUI? = null
    var isHeaderShow = true
    var toast: Toast? = null
    private var ayahAdapter: PageImageAdapter? = null
    private lateinit var type: String
    private lateinit var ctx: BaseActivity
    private var user: User? = null
    var pageMoshuf: ArrayList<PageMoshuf>? = null
    /**
     * onScrolled stores the zero-based adapter position here, while saveCurrentAyah stores it as a
     * one-based page (first item + 1).
     */
    private var firstVisiblePosition = 0
    private var whiteColor = 0
    /**
     * Set only when the load has finished; it guards saveCurrentAyah, because firstItem needs the
     * layoutManager that the load creates.
     */
    private var loadDone = false
    private var upDownAnimation: UpDownAnimation? = null
    private var databaseAccess: DatabaseAccess? = null
    private var size = 0
    /**
     * One-based page number of the saved ayah, so scrollToPosition subtracts 1 to get the adapter
     * position.
     */
    private var page = 0
    /**
     * Filled at index i - 1 for the i-th CSV line and handed as is to the adapter; it is set to
     * null in onDestroy.
     */
    var imageUrls: Array<String?>? = arrayOfNulls(604)
    /**
     * Read from the "type" extra, 1 by default. With 1 the top icon leaves for the page view and
     * the font panel is hidden; any other value makes the same icon toggle the font panel.
     */
    private var showType = 0
    /** The page list's load, ended at destroy. */
    private var loading: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tahajud)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        current_activity = TAG_TAHAJUDIMG__ACT
        ctx = this
        language = "ar"
        type = "tahajud_img"
        showType = intent.getIntExtra("type", 1)
        user = PrefUtils.getCurrentUser(ctx)
        tahajud = user!!.tahajud
        whiteColor = resources.getColor(R.color.quran_background)
        size = tahajud!!.size
        databaseAccess = DatabaseAccess.getInstance(this, null)
        databaseAccess?.open()
        // The saved ayah's page is both the starting scroll target and the first value of
        // firstVisiblePosition.
        page = user!!.ayah!!.pageNum
        firstVisiblePosition = page
        databaseAccess!!.close()
        bindViews()
        searchUI = SearchUI(ctx)
        val searchButton = searchUI!!.filterIcon
        searchButton?.visibility = View.GONE
        // initViews and handelListener use the views found by bindViews, so bindViews must come
        // first; the adapter they refer to exists only once the asynchronous load ends.
        initViews()
        handelListener()
        navMenu()
    }

    override fun navMenu() {
        super.navMenu()
        // The drawer's index item closes the drawer before opening the list dialog for the
        // "tahajud_img" type, the same dialog that showQuranListLayout opens.
        indexViewItem.setOnClickListener {
            drawer.closeDrawer(GravityCompat.START)
            showQuranListDialog(type)
        }
    }

    override fun bindViews() {
        super.bindViews()
        menuImgLayout = findViewById(R.id.menuImgLayout)
        fontLayout = findViewById(R.id.fontLayout)
        moveLayout = findViewById(R.id.moveLayout)
        fontOrMoshufIV = findViewById(R.id.iconIV1)
        moveIV = findViewById(R.id.iconIV2)
        nightIV = findViewById(R.id.iconIV3)
        increaseFontIV = findViewById(R.id.increaseFontIV)
        decreaseFontIV = findViewById(R.id.decreaseFontIV)
        moveTopIV = findViewById(R.id.moveTopIV)
        moveDownIV = findViewById(R.id.moveDownIV)
        tahajudRV = findViewById(R.id.tahajudRV)
        progress = findViewById(R.id.progress)
        tahajudLayout = findViewById(R.id.tahajudLayout)
        bottomArrowImg = findViewById(R.id.bottomArrowImg)
        showQuranListLayout = findViewById(R.id.showQuranListLayout)
        menuLayout = findViewById(R.id.menuLayout)
        pageDetailsLayout = findViewById(R.id.pageDetailsLayout)
        headerSuraNameTV = findViewById(R.id.headerSuraNameTV)
    }

    override fun handelListener() {
        if (showType == 1) {
            fontOrMoshufIV?.setOnClickListener {
                // The icon is disabled at once so a second tap cannot open the page view twice.
                // The position is saved only after loading, then the HAFS view opens and this
                // screen finishes.
                fontOrMoshufIV!!.isEnabled = false
                if (loadDone) {
                    saveCurrentAyah()
                }
                goMoshauf(false, 1, MoshufUtils.HAFS)
                finish()
            }
        } else {
            fontOrMoshufIV?.setOnClickListener {
                if (!isFontOpen) {
                    openFont()
                } else {
                    closeFont()
                }
            }
        }
        moveIV!!.setOnClickListener {
            if (!isMoveOpen) {
                openMove()
            } else {
                closeMove()
            }
        }
        // Each branch re-reads the user first, so only the night flag changes on the stored copy;
        // the same flag decides the colours applied when the list loads.
        nightIV!!.setOnClickListener {
            if (!tahajud!!.isNight) {
                tahajudLayout!!.setBackgroundColor(Color.BLACK)
                user = PrefUtils.getCurrentUser(ctx)
                tahajud = user!!.tahajud
                tahajud!!.isNight = true
                user!!.tahajud = tahajud
                PrefUtils.setCurrentUser(user, ctx)
                ayahAdapter!!.changeTextColor(BLACK)
            } else {
                tahajudLayout!!.setBackgroundColor(whiteColor)
                user = PrefUtils.getCurrentUser(ctx)
                tahajud = user!!.tahajud
                tahajud!!.isNight = false
                user!!.tahajud = tahajud
                PrefUtils.setCurrentUser(user, ctx)
                try {
                    ayahAdapter!!.changeTextColor(WHITE)
                } catch (e: NullPointerException) {
                }
            }
        }
        moveTopIV!!.setOnClickListener { v ->
            v.startAnimation(AnimationUtils.loadAnimation(act, R.anim.image_click))
            // The value moves by 1000 per tap. Decreasing stops once it is at or below 1025, and
            // increasing stops once it reaches 20025 or more.
            if (SpeedyLinearLayoutManager.MILLISECONDS_PER_INCH > 1025) {
                SpeedyLinearLayoutManager.MILLISECONDS_PER_INCH -= 1000f
                showMoveSpeed()
            }
        }
        moveDownIV!!.setOnClickListener { v ->
            v.startAnimation(AnimationUtils.loadAnimation(act, R.anim.image_click))
            if (SpeedyLinearLayoutManager.MILLISECONDS_PER_INCH < 20025) {
                SpeedyLinearLayoutManager.MILLISECONDS_PER_INCH += 1000f
                showMoveSpeed()
            }
        }
        showQuranListLayout!!.setOnClickListener { showQuranListDialog(type) }
        tahajudRV!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The header hidden during scrolling comes back once scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isScrolled = false
                    if (!isHeaderShow) {
                        showHeaderLayouts()
                    }
                }
            }

            override fun onScrolled(v: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(v, dx, dy)
                // The header shows the sura of the first ayah on the top page: position + 1 gives
                // the page, and suraNum - 1 indexes surasAr. Any failure in the lookup leaves the
                // header blank. This reads preferences and the database on every scroll callback.
                firstVisiblePosition = firstItem
                user = PrefUtils.getCurrentUser(ctx)
                val ayah = user!!.ayah
                var out = ""
                try {
                    out = surasAr[getAyahAtPage(firstVisiblePosition + 1, ayah)!!.suraNum - 1]
                } catch (ignored: Exception) {

                }
                headerSuraNameTV!!.text = out
            }
        })
    }

    /**
     * Back closes, in this order, the search filter, the font panel and the move panel, and only
     * then leaves the screen.
     */
    override fun onBackPressed() {
        if (searchUI!!.searchFilterVisible) {
            searchUI!!.closeSearchFilter()
        } else if (isFontOpen) {
            closeFont()
        } else if (isMoveOpen) {
            closeMove()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Turns the speed value into a number from its thousands. For example, 5025 gives 5 and shows
     * "+ 15", while 900 gives 0 and shows "+ 1". A smaller value therefore shows a larger number.
     */
    private fun showMoveSpeed() {
        var myNum = SpeedyLinearLayoutManager.MILLISECONDS_PER_INCH.toInt()
        myNum /= 1000
        if (myNum <= 0) {
            myNum = 1
        } else {
            myNum = 20 - myNum
        }

        toast = Toasty.info(ctx, " + $myNum")
        toast?.setGravity(Gravity.CENTER, 0, 0)
        toast?.duration = Toast.LENGTH_SHORT
        toast?.show()
    }

    /**
     * Halts any smooth scroll and clears isScrolled; the scroll listener also clears it when the
     * list goes idle.
     */
    fun stopScroll() {
        Log.d("done151521", "done")
        tahajudRV!!.stopScroll()
        isScrolled = false
    }

    /**
     * Smooth-scrolls toward the last entry of imageUrls using layoutManager, which the load sets.
     */
    fun startScroll() {
        layoutManager!!.smoothScrollToPosition(tahajudRV, null, imageUrls!!.size - 1)
        isScrolled = true
    }

    /**
     * Hides the menu and page details bars; the scroll listener shows them again when scrolling
     * stops.
     */
    fun hideHeaderLayouts() {
        menuLayout!!.visibility = View.GONE
        pageDetailsLayout!!.visibility = View.GONE
        isHeaderShow = false
    }

    fun showHeaderLayouts() {
        menuLayout!!.visibility = View.VISIBLE
        pageDetailsLayout!!.visibility = View.VISIBLE
        isHeaderShow = true
    }

    /**
     * Converts the top visible item to a one-based page, looks up the first ayah of that page
     * through the stored ayah's ayahHelper, and saves it with the current tahajud into the user.
     */
    private fun saveCurrentAyah() {
        firstVisiblePosition = firstItem + 1
        user = PrefUtils.getCurrentUser(ctx)
        val ayah = getAyahAtPage(firstVisiblePosition, user!!.ayah)
        user!!.tahajud = tahajud
        user!!.ayah = ayah
        PrefUtils.setCurrentUser(user, ctx)
    }

    /**
     * Opens and closes the database around this one query, so each call stands alone; a null ayah
     * throws before the query.
     */
    private fun getAyahAtPage(page: Int, ayah: Ayah?): Ayah? {
        databaseAccess!!.open()
        val firstAyahPage = databaseAccess!!.getFirstAyahPage(ayah!!.ayahHelper, page)
        databaseAccess!!.close()
        return firstAyahPage
    }

    /**
     * Slides the font panel down and makes its two buttons unclickable while hidden.
     */
    private fun closeFont() {
        isFontOpen = false
        upDownAnimation!!.bottomSlideDown(fontLayout)
        increaseFontIV!!.isClickable = false
        decreaseFontIV!!.isClickable = false
    }

    /**
     * Slides the font panel up, makes its buttons clickable and closes the move panel if it is
     * open.
     */
    private fun openFont() {
        isFontOpen = true
        upDownAnimation!!.bottomSlideUp(fontLayout!!)
        increaseFontIV!!.isClickable = true
        decreaseFontIV!!.isClickable = true
        if (isMoveOpen) {
            closeMove()
        }
    }

    /**
     * Slides the speed panel down and makes its two buttons unclickable.
     */
    private fun closeMove() {
        isMoveOpen = false
        upDownAnimation!!.bottomSlideDown(moveLayout)
        moveDownIV!!.isClickable = false
        moveTopIV!!.isClickable = false
    }

    /**
     * Slides the speed panel up, makes its buttons clickable and closes the font panel if it is
     * open.
     */
    private fun openMove() {
        isMoveOpen = true
        upDownAnimation?.bottomSlideUp(moveLayout!!)
        moveDownIV?.isClickable = true
        moveTopIV?.isClickable = true
        if (isFontOpen) {
            closeFont()
        }
    }

    /**
     * Until the load ends, the menu, search field, list button and top icon are disabled or
     * hidden; the subscribe block turns them back on.
     */
    private fun initViews() {
        tahajudRV?.isDrawingCacheEnabled = true
        tahajudRV?.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        bottomArrowImg?.visibility = View.VISIBLE
        fontOrMoshufIV?.isEnabled = false
        fontOrMoshufIV?.visibility = View.GONE
        Glide.with(ctx)
                .load(R.drawable.ic_font_size)
                .centerInside()
                .into(fontOrMoshufIV!!)
        Glide.with(ctx)
                .load(R.drawable.ic_path)
                .centerInside()
                .into(moveIV!!)
        Glide.with(ctx)
                .load(R.drawable.ic_night)
                .centerInside()
                .into(nightIV!!)
        upDownAnimation = UpDownAnimation()
        menuImgLayout?.visibility = View.GONE
        pageDetailsLayout?.isEnabled = false
        searchUI?.searchET?.isEnabled = false
        val menuImg = findViewById<ImageView>(R.id.menuImg)
        menuImg.isEnabled = false
        showQuranListLayout!!.isEnabled = false
        // Reads the page list from the CSV asset and builds one image URL per line
        loading = Observable.fromCallable {
            // Each line is split on commas. The first field is split on "-" and the second is
            // parsed as an Int; a third field becomes the text, otherwise "" is used. For example,
            // "a-b,7" gives ["a", "b"], "" and 7.
            val `is` = assets.open("pages_.csv")
            pageMoshuf = ArrayList()
            var pageNum: String? = null
            var i = 1
            `is`.bufferedReader().forEachLine { line ->
                val parts: Array<String> = line.split(Regex(",")).toTypedArray()
                val sueas = parts[0].split("-".toRegex()).toTypedArray()
                val moshuf = if (parts.size == 3) {
                    PageMoshuf(sueas, parts[2], parts[1].toInt())
                } else {
                    PageMoshuf(sueas, "", parts[1].toInt())
                }
                pageMoshuf?.add(moshuf)
                // Pads the line counter to three digits: 7 gives page007, 42 gives page042 and 123
                // gives page123.
                pageNum =
                        if (i < 10) {
                            "page00$i"
                        } else if (i < 100) {
                            "page0$i"
                        } else {
                            "page$i"
                        }

                // Once the screen is destroyed the array is gone, and what is read after is dropped.
                imageUrls?.set(i - 1, "http://api.mushaf-pages.example/images/mushaf/1200/$pageNum.png")

                i++
            }
            // The single true value only triggers the subscribe block; all results are left in
            // pageMoshuf and imageUrls.
            true
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                progress?.visibility = View.GONE

                // The adapter gets the activity itself, so it can call back into the scroll and
                // header methods.
                ayahAdapter = PageImageAdapter(imageUrls, this, pageMoshuf)

                val linearLayoutManager = SpeedyLinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
                layoutManager = linearLayoutManager
                tahajudRV?.layoutManager = linearLayoutManager
                tahajudRV?.setHasFixedSize(true)

                tahajudRV?.adapter = ayahAdapter
                // This runs only after layoutManager is set, so the jump to the saved page is not
                // lost in the caught null case.
                scrollToPosition(page)

                // Night mode pairs a black background with BLACK text mode, and day mode pairs
                // quran_background with WHITE, the same as the night toggle.
                if (tahajud!!.isNight) {
                    tahajudLayout?.setBackgroundColor(Color.BLACK)
                    ayahAdapter?.changeTextColor(BLACK)
                } else {
                    tahajudLayout?.setBackgroundColor(whiteColor)
                    ayahAdapter?.changeTextColor(WHITE)
                }
                loadDone = true
                // The page view icon appears only in type 1, so it can save the position, which
                // needs loadDone.
                if (showType == 1) {
                    fontOrMoshufIV?.isEnabled = true
                    fontOrMoshufIV?.visibility = View.VISIBLE
                }
                menuImgLayout?.visibility = View.VISIBLE
                pageDetailsLayout?.isEnabled = true
                searchUI?.searchET?.isEnabled = true
                menuImg.isEnabled = true
                showQuranListLayout?.isEnabled = true
            }
        if (showType == 1) {
            Glide.with(ctx)
                    .load(R.drawable.ic_moshuf_run)
                    .fitCenter()
                    .into(fontOrMoshufIV!!)
            fontLayout?.visibility = View.INVISIBLE
            fontLayout?.isEnabled = false
        }
    }

    /**
     * page is one-based. If layoutManager is still null, the call is ignored.
     */
    fun scrollToPosition(page: Int) {
        try {
            layoutManager!!.scrollToPositionWithOffset(page - 1, 0)
        } catch (ignored: NullPointerException) {
        }
    }

    /**
     * Zero-based adapter position of the first visible item; it needs layoutManager to be set.
     */
    private val firstItem: Int
        get() = layoutManager!!.findFirstVisibleItemPosition()

    override fun onDestroy() {
        super.onDestroy()
        // The position is saved before the load is disposed, and only if the adapter was ever
        // built.
        if (loadDone) {
            saveCurrentAyah()
        }
        loading?.dispose()
        imageUrls = null
    }

    companion object {
        @JvmField
        var TAG_TAHAJUDIMG__ACT = "TahajudImgActivity"
        /**
         * Text colour modes passed to changeTextColor; BLACK goes with the night background.
         */
        const val WHITE = 1
        const val BLACK = 2
    }
}
