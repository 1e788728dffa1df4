/*
 * Shows the Quran in one scrolling list for continuous reading, either as mushaf page lines (type
 * extra 1, the default) or as one ayah per row for any other type. The reader can change font
 * size, night colors and the speed of an automatic scroll. onCreate turns the user's saved ayah
 * into a start position and binds the views; initViews then loads the rows on a background thread
 * while the menu controls stay disabled, and handelListener wires the buttons. Settings and the
 * last read ayah live in the current User held by PrefUtils, and each change reads that user
 * again, edits its tahajud part and writes it back. Auto-scroll speed is the static
 * MILLISECONDS_PER_INCH on SpeedyLinearLayoutManager, a class-level value rather than one per
 * instance.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.pellelix.islamic.R
import com.pellelix.islamic.adapters.AyahAdapter
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.helpers.SpeedyLinearLayoutManager
import com.pellelix.islamic.helpers.UpDownAnimation
import com.pellelix.islamic.helpers.quran_pages.ui.SearchUI
import com.pellelix.islamic.models.Ayah
import com.pellelix.islamic.models.AyahUnicode
import com.pellelix.islamic.models.Line
import com.pellelix.islamic.models.Tahajud
import com.pellelix.islamic.models.User
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.MoshufUtils

import es.dmoral.toasty.Toasty

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class TahajudActivity : BaseActivity() {

    private var ayahAdapter: AyahAdapter? = null
    private var ayahs: ArrayList<AyahUnicode>? = null
    private var bottomArrowImg: ImageView? = null
    private var ctx: BaseActivity? = null
    private var databaseAccess: DatabaseAccess? = null
    private var decreaseFontIV: ImageView? = null
    /**
     * Index of the top row: set from the saved ayah in onCreate for the first jump after loading,
     * then kept equal to the first visible item while the list scrolls and again in
     * saveCurrentAyah.
     */
    private var firstVisiblePosition: Int = 0
    private var fontLayout: LinearLayout? = null
    private var headerSuraNameTV: TextView? = null
    private var fontOrMoshufIV: ImageView? = null
    private var increaseFontIV: ImageView? = null
    /**
     * Which bottom panel is up; openFont and openMove each close the other, so at most one is open
     * at a time.
     */
    private var isFontOpen: Boolean = false
    private var isMoveOpen: Boolean = false
    /**
     * True from startScroll until stopScroll is called or the list comes to rest.
     */
    var isScrolled: Boolean = false
    /**
     * Public so other classes can read it; false from hideHeaderLayouts until showHeaderLayouts
     * runs or the list goes idle.
     */
    @JvmField
    var isHeaderShow: Boolean = true
    var layoutManager: SpeedyLinearLayoutManager? = null
    private var lines: ArrayList<Line>? = null
    /**
     * Set once the rows are in the adapter; until then layoutManager is null and the current row
     * cannot be read from the list.
     */
    private var loadDone: Boolean = false
    /** The lines' load, ended at destroy. */
    private var loading: Disposable? = null
    private var menuImgLayout: LinearLayout? = null
    private var menuLayout: LinearLayout? = null
    private var moveDownIV: ImageView? = null
    private var moveIV: ImageView? = null
    private var moveLayout: LinearLayout? = null
    private var moveTopIV: ImageView? = null
    private var nightIV: ImageView? = null
    private var pageDetailsLayout: RelativeLayout? = null
    private var progress: ProgressBar? = null
    var searchUI: SearchUI? = null
    private var showQuranListLayout: LinearLayout? = null
    /**
     * 1 for page lines, anything else for the ayah list, taken from the "type" extra.
     */
    private var showType: Int = 0
    /**
     * Current font size, starting from the saved tahajud size and changed by the font buttons.
     */
    private var size: Int = 0
    private var tahajud: Tahajud? = null
    private var tahajudLayout: ConstraintLayout? = null
    private var tahajudRV: RecyclerView? = null
    var toast: Toast? = null
    private var type: String? = null
    private var upDownAnimation: UpDownAnimation? = null
    private var user: User? = null
    private var whiteColor: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tahajud)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        current_activity = TAG_TAHAJUD_ACT
        ctx = this

        language = "ar"
        type = "tahajud"

        // A missing extra falls back to the page-lines view.
        showType = intent.getIntExtra("type", 1)
        user = PrefUtils.getCurrentUser(ctx)
        tahajud = user!!.tahajud

        whiteColor = resources.getColor(R.color.quran_background)
        size = tahajud!!.size

        databaseAccess = DatabaseAccess.getInstance(ctx!!, null)
        databaseAccess!!.open()
        val currentAyah = user!!.ayah
        // Maps the saved page to a line index, the inverse of saveCurrentAyah: pages 1 and 2 start
        // at fixed indexes 1 and 9, page 3 at 16, and each later page adds 15 lines, so page 4
        // gives (4 - 3) * 15 + 16 = 31. In the ayah view the saved ayah's id is used as the index
        // directly.
        firstVisiblePosition = if (showType == 1) {
            when {
                currentAyah!!.pageNum > 2 -> (currentAyah.pageNum - 3) * 15 + 16
                currentAyah.pageNum == 1 -> 1
                else -> 9
            }
        } else {
            currentAyah!!.id
        }
        databaseAccess!!.close()

        // Views are bound first because initViews and handelListener dereference them with !!.
        bindViews()
        searchUI = SearchUI(this)
        // The search bar's filter icon is hidden on this screen.
        searchUI!!.filterIcon!!.visibility = View.GONE
        initViews()
        handelListener()
        navMenu()
    }

    public override fun navMenu() {
        super.navMenu()
        // The drawer's index item closes the drawer and opens the sura list dialog for the
        // "tahajud" type.
        indexViewItem.setOnClickListener {
            drawer!!.closeDrawer(Gravity.START)
            showQuranListDialog(type)
        }
    }

    public override fun bindViews() {
        super.bindViews()
        fontLayout = findViewById(R.id.fontLayout)
        moveLayout = findViewById(R.id.moveLayout)
        menuImgLayout = findViewById(R.id.menuImgLayout)

        // The first menu icon acts as the font button in the ayah view and as the switch to the
        // mushaf screen in the page-lines view.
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

    public override fun handelListener() {
        if (showType == 1) {
            // In the page-lines view this button leaves for the mushaf screen. It disables itself
            // so a second tap cannot start the switch twice, and it saves the reading position
            // only once loading is done, since firstItem needs layoutManager. It then calls
            // goMoshauf with HAFS and finishes this screen.
            fontOrMoshufIV!!.setOnClickListener {

                fontOrMoshufIV!!.isEnabled = false
                if (loadDone) {
                    saveCurrentAyah()
                }
                goMoshauf(false, 1, MoshufUtils.HAFS)
                finish()
            }
        } else {
            fontOrMoshufIV!!.setOnClickListener {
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

        nightIV!!.setOnClickListener {
            // Night toggle: reads the stored user again so its other fields are kept, flips
            // isNight, saves it, and recolors both the background and the adapter text.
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
                // The catch covers a tap before loading finishes, while ayahAdapter is still null.
                try {
                    ayahAdapter!!.changeTextColor(WHITE)
                } catch (e: NullPointerException) {

                }

            }
        }

        // The font panel's steps, 1 dp a tap, shown at once and saved.
        increaseFontIV!!.setOnClickListener { view ->
            view.startAnimation(AnimationUtils.loadAnimation(act, R.anim.image_click))
            size += 1
            // The safe call skips resizing before loading; the saved size is applied once the
            // adapter is built.
            ayahAdapter?.changeTextSize(size)
            saveFontSize()
        }

        decreaseFontIV!!.setOnClickListener { view ->
            view.startAnimation(AnimationUtils.loadAnimation(act, R.anim.image_click))
            size -= 1
            ayahAdapter?.changeTextSize(size)
            saveFontSize()
        }

        moveTopIV!!.setOnClickListener { view ->
            view.startAnimation(AnimationUtils.loadAnimation(act, R.anim.image_click))
            // Takes 1000 off the shared value only while it is above 1025, so the result always
            // stays above 25.
            if (SpeedyLinearLayoutManager.MILLISECONDS_PER_INCH > 1000 + 25f) {
                SpeedyLinearLayoutManager.MILLISECONDS_PER_INCH -= 1000f
                showMoveSpeed()
            }

        }

        moveDownIV!!.setOnClickListener { view ->
            view.startAnimation(AnimationUtils.loadAnimation(act, R.anim.image_click))
            // Adds 1000 only while the value is below 20025, so it stays below 21025.
            if (SpeedyLinearLayoutManager.MILLISECONDS_PER_INCH < 20000 + 25f) {
                SpeedyLinearLayoutManager.MILLISECONDS_PER_INCH += 1000f
                showMoveSpeed()
            }

        }

        showQuranListLayout!!.setOnClickListener {
            showQuranListDialog(type)
        }

        tahajudRV!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // When scrolling stops, auto-scroll is marked as ended and the header bars come
                // back if they were hidden.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isScrolled = false
                    if (!isHeaderShow)
                        showHeaderLayouts()
                }
            }

            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)

                // Each scroll step tracks the top row and shows its sura in the header; surasAr is
                // indexed from zero while sura numbers start at 1.
                firstVisiblePosition = firstItem

                val headerTitle: String
                if (showType == 1) {
                    headerTitle = surasAr[lines!![firstVisiblePosition].sura - 1]

                } else {
                    headerTitle = surasAr[ayahs!![firstVisiblePosition].suraNum - 1]
                }

                headerSuraNameTV!!.text = headerTitle

            }
        })
    }

    private fun showMoveSpeed() {
        // Turns the delay into the level shown in the toast by taking whole thousands from 20, so
        // 5000 shows "+ 15", while any value under 1000 shows "+ 1".
        var move = SpeedyLinearLayoutManager.MILLISECONDS_PER_INCH.toInt() / 1000
        if (move <= 0)
            move = 1
        else
            move = 20 - move

        toast = Toasty.info(ctx!!, " + $move")
        toast?.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER, 0, 0)
        toast?.duration = Toast.LENGTH_SHORT
        toast?.show()
    }

    /**
     * Reads the stored user again and writes only the new size into its tahajud, keeping the other
     * stored fields as they are.
     */
    private fun saveFontSize() {
        user = PrefUtils.getCurrentUser(ctx)
        tahajud = user!!.tahajud
        tahajud!!.size = size
        user!!.tahajud = tahajud
        PrefUtils.setCurrentUser(user, ctx)
    }

    /**
     * Halts any scroll in progress, including the smooth scroll started by startScroll.
     */
    fun stopScroll() {
        Log.d("done151521", "done")
        tahajudRV!!.stopScroll()
        isScrolled = false
    }

    /**
     * Auto-scroll is one smooth scroll from the current row to the last row of whichever list is
     * active.
     */
    fun startScroll() {
        if (showType == 1)
            layoutManager!!.smoothScrollToPosition(tahajudRV, null, lines!!.size - 1)
        else
            layoutManager!!.smoothScrollToPosition(tahajudRV, null, ayahs!!.size - 1)
        isScrolled = true
    }

    /**
     * Hides the menu bar and page details and records that state; showHeaderLayouts undoes both.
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
     * Maps the top visible row back to an ayah and stores it as the user's current ayah. In the
     * page-lines view the row number picks a page, and that page's first ayah is saved. In the
     * ayah view the row number is looked up as an ayah id. The activity's tahajud object is
     * written into the freshly read user along with it.
     */
    private fun saveCurrentAyah() {
        firstVisiblePosition = firstItem
        // Layout positions are zero-based; the value is bumped by one before it is mapped to a
        // page or passed to getAyahById as an id. For example, position 35 becomes 36, which is
        // past 16, and (36 - 17) / 15 + 3 = 4 gives page 4.
        firstVisiblePosition++
        user = PrefUtils.getCurrentUser(ctx)
        val currentAyah = user!!.ayah
        val lastAyah = if (showType == 1) {
            // Pages 1 and 2 are short; from page 3 on every page holds 15 lines
            when {
                // One-based rows 17 to 31 give page 3 and rows 32 to 46 give page 4; rows 9 to 16
                // give page 2, and anything lower gives page 1.
                firstVisiblePosition > 16 ->
                    if (firstVisiblePosition - 16 > 15)
                        ((firstVisiblePosition - 17) / 15 + 3)
                            .getAyahAtPage(currentAyah)
                    else
                        3.getAyahAtPage(currentAyah)
                firstVisiblePosition <= 16 && firstVisiblePosition > 8 -> 2.getAyahAtPage(currentAyah)
                else ->
                    1.getAyahAtPage(currentAyah)
            }
        } else {
            // The database is opened only around the single lookup and closed right after it.
            databaseAccess!!.open()
            val databaseAyah = databaseAccess!!.getAyahById(currentAyah!!.ayahHelper!!, firstVisiblePosition, false)
            databaseAccess!!.close()
            databaseAyah
        }
        user!!.tahajud = tahajud
        user!!.ayah = lastAyah
        PrefUtils.setCurrentUser(user, ctx)
    }

    /**
     * Extension on a page number: returns the first ayah of page `this` from the database, passing
     * along the saved ayah's ayahHelper.
     */
    private fun Int.getAyahAtPage(currentAyah: Ayah?): Ayah? {
        databaseAccess!!.open()
        val firstAyahPage = databaseAccess!!.getFirstAyahPage(currentAyah!!.ayahHelper, this)
        databaseAccess!!.close()
        return firstAyahPage
    }

    /**
     * Slides the panel down and makes its buttons unclickable so they cannot react while hidden.
     */
    private fun closeFont() {
        isFontOpen = false
        upDownAnimation!!.bottomSlideDown(fontLayout)
        increaseFontIV!!.isClickable = false
        decreaseFontIV!!.isClickable = false
    }

    /**
     * Slides the font panel up and enables its buttons, closing the move panel first if it is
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


    private fun closeMove() {
        isMoveOpen = false
        upDownAnimation!!.bottomSlideDown(moveLayout)
        moveDownIV!!.isClickable = false
        moveTopIV!!.isClickable = false
    }

    private fun openMove() {
        isMoveOpen = true
        upDownAnimation!!.bottomSlideUp(moveLayout!!)
        moveDownIV!!.isClickable = true
        moveTopIV!!.isClickable = true
        if (isFontOpen) {
            closeFont()
        }
    }



    private fun initViews() {
        tahajudRV!!.isDrawingCacheEnabled = true
        tahajudRV!!.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH

        bottomArrowImg!!.visibility = View.VISIBLE

        // In the page-lines view the mushaf button stays hidden and disabled until loading ends,
        // since leaving earlier could not save a position.
        if (showType == 1) {
            fontOrMoshufIV!!.isEnabled = false
            fontOrMoshufIV!!.visibility = View.GONE

        }

        // One centerInside request setup is shared by the three menu icons.
        options = RequestOptions()
        options?.centerInside()

        Glide.with(ctx!!).load(R.drawable.ic_font_size).apply(options!!).into(fontOrMoshufIV!!)
        Glide.with(ctx!!).load(R.drawable.ic_path).apply(options!!).into(moveIV!!)
        Glide.with(ctx!!).load(R.drawable.ic_night).apply(options!!).into(nightIV!!)

        upDownAnimation = UpDownAnimation()
        lines = ArrayList()
        ayahs = ArrayList()

        // The menu, page details, search field, menu image and sura list are disabled here and
        // enabled again at the end of the load.
        menuImgLayout!!.visibility = View.GONE
        pageDetailsLayout!!.isEnabled = false
        searchUI!!.searchET!!.isEnabled = false
        val menuImg = findViewById<ImageView>(R.id.menuImg)
        menuImg.isEnabled = false
        showQuranListLayout!!.isEnabled = false

        // Reads the lines or ayahs on the io thread and builds the adapter on the main thread. If
        // the database throws IllegalStateException, the list stays empty and the adapter is still
        // built. Once the screen is destroyed the lists are gone and what was read is dropped.
        loading = Observable.fromCallable {
            try {
                databaseAccess!!.open()
                if (showType == 1) {
                    lines?.addAll(databaseAccess!!.pageLines)
                } else {
                    ayahs?.addAll(databaseAccess!!.allAyat)
                }
                databaseAccess!!.close()
            } catch (e: IllegalStateException) {
            }
            true
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    progress!!.visibility = View.GONE
                    // The page-lines adapter takes no size; size and colors are applied just below
                    // through the adapter's setters.
                    ayahAdapter = if (showType == 1) {
                        AyahAdapter(lines, this)
                    } else {
                        AyahAdapter(size, ayahs, this)
                    }

                    // layoutManager is created only here, so firstItem, startScroll and
                    // scrollToPosition depend on the load having finished.
                    layoutManager = SpeedyLinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
                    tahajudRV!!.layoutManager = layoutManager
                    tahajudRV!!.adapter = ayahAdapter
                    user = PrefUtils.getCurrentUser(ctx)
                    // Jumps to the start position worked out in onCreate.
                    layoutManager!!.scrollToPositionWithOffset(firstVisiblePosition, 0)
                    ayahAdapter!!.changeTextSize(tahajud!!.size)

                    if (tahajud!!.isNight) {
                        tahajudLayout!!.setBackgroundColor(Color.BLACK)
                        ayahAdapter!!.changeTextColor(BLACK)
                    } else {
                        tahajudLayout!!.setBackgroundColor(whiteColor)
                        ayahAdapter!!.changeTextColor(WHITE)
                    }

                    loadDone = true
                    if (showType == 1) {
                        fontOrMoshufIV!!.isEnabled = true
                        fontOrMoshufIV!!.visibility = View.VISIBLE
                    }
                    menuImgLayout!!.visibility = View.VISIBLE
                    pageDetailsLayout!!.isEnabled = true
                    searchUI!!.searchET!!.isEnabled = true
                    menuImg.isEnabled = true
                    showQuranListLayout!!.isEnabled = true
                }


        // This load goes into the same view as the font icon above and replaces it, so in the
        // page-lines view the button shows the mushaf icon.
        if (showType == 1) {
            Glide.with(ctx!!).load(R.drawable.ic_moshuf_run).fitCenter().into(fontOrMoshufIV!!)
        }
    }

    /**
     * Jumps to the row holding a given sura and ayah. Type 2 asks the database for the ayah's
     * position. Otherwise the first page line of that sura whose ayahs include the number is used,
     * or row 0 if none matches.
     */
    fun scrollToPosition(suraNumber: Int, ayahNumb: Int) {

        val wantedPosition: Int
        if (showType == 2) {
            databaseAccess!!.open()
            wantedPosition = databaseAccess!!.getAyahPosition(ayahNumb, suraNumber).toInt()
            databaseAccess!!.close()
        } else {
            val foundPosition = lines!!
                    .indexOfFirst { it.sura == suraNumber && it.ayahs!!.contains(ayahNumb) }
            if (foundPosition >= 0) {
                Log.d("sura12121", "" + lines!![foundPosition].sura)
                wantedPosition = foundPosition
            } else {
                wantedPosition = 0
            }
        }

        // The catch covers a call before loading has finished, while layoutManager is still null.
        try {
            layoutManager!!.scrollToPositionWithOffset(wantedPosition, 0)
        } catch (e: NullPointerException) {
            ////Wait Layout Inflate
        }

    }

    /**
     * Each back press closes one thing, in this order: the search filter, then the font panel,
     * then the move panel. The screen is left only when none of them is open.
     */
    override fun onBackPressed() {
        if (searchUI!!.searchFilterVisible)
            searchUI!!.closeSearchFilter()
        else if (isFontOpen) {
            closeFont()
        } else if (isMoveOpen) {
            closeMove()
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Throws if read before the load has set layoutManager.
     */
    private val firstItem: Int
        get() = layoutManager!!.findFirstVisibleItemPosition()

    override fun onDestroy() {
        super.onDestroy()
        loading?.dispose()
        lines = null
        ayahs = null
    }

    companion object {

        @JvmField
        var TAG_TAHAJUD_ACT = "TahajudActivity"

        /**
         * The two codes passed to changeTextColor: BLACK goes with the black night background and
         * WHITE with the light one.
         */
        const val WHITE = 1
        const val BLACK = 2
    }


}
