/*
 * Keeps a Quran page pager and its header, details panel, seek bar and read-mark icon in step with
 * the page on screen, and saves reading progress as the reader moves. Construction binds the
 * header views, sets up the adapter for the activity's moshuf type, loads a page table from a CSV
 * asset in the background, and then installs the page, seek and click listeners. Each page update
 * follows one lookup path: page number minus one indexes pageModels, and each sura number in that
 * entry, minus one, indexes the localized sura name array. Marked pages are cached in markList and
 * mirrored to the database. A conclusion ("werd") in the intent sets a final page, and reaching
 * that page records the reading.
 */
package com.pellelix.islamic.helpers.quran_pages.ui

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.adapters.ViewPagerAdapter
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.events.ThemeEvents
import com.pellelix.islamic.helpers.quran_pages.menu.audio.AyahAudioOption
import com.pellelix.islamic.models.Conclusion
import com.pellelix.islamic.models.PageModel
import com.pellelix.islamic.models.User
import com.pellelix.islamic.notification.NotificationScheduler
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.receiver.AlarmReceiver
import com.pellelix.islamic.utils.ConclusionUtils
import com.pellelix.islamic.utils.MoshufUtils
import com.pellelix.islamic.utils.StringUtils
import com.pellelix.islamic.utils.Tools
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

import org.greenrobot.eventbus.EventBus

/**
 * The activity is cast to BaseActivity, so any other Activity throws ClassCastException here. The
 * user must be non-null and carry a theme, because initViews dereferences it.
 */
class PagerUI(
        ayahAudioOption: AyahAudioOption,
        searchUI: SearchUI,
        private val mPager: ViewPager,
        user: User?,
        ctx: Activity
) {
    private val ctx: BaseActivity
    /**
     * Replaced from preferences on every page selection and written back after its ayah changes.
     */
    private var user: User?
    var detailsUI: DetailsUI
    private val ayahAudioOption: AyahAudioOption
    private val searchUI: SearchUI
    private val databaseAccess: DatabaseAccess
    private var quranPagesAdapter: ViewPagerAdapter? = null
    private var headerWerdIV: ImageView? = null
    /**
     * Makes the werd-done alert and its conclusion update happen at most once for this instance,
     * even when the reader pages back over the final page.
     */
    private var alertIsShown = false
    private var con: Conclusion? = null
    /**
     * Stays 0 until initFinalPage runs, and page numbers start at 1, so no page can match it
     * before then.
     */
    private var conFinalPage = 0
    private var conId = 0
    /**
     * One entry per CSV line, indexed by page number minus one. It is null until the background
     * load starts, and lookups made before that throw exceptions that the listeners catch.
     */
    private var pageModels: ArrayList<PageModel>? = null
    private var suras: Array<String>
    private var suraa: String
    var headerSuraNameTV: TextView? = null
    /**
     * Page numbers that have a read entry in the database, refreshed by initMark.
     */
    private var markList: ArrayList<Int>? = null

    init {
        this.ctx = ctx as BaseActivity
        this.user = user
        detailsUI = DetailsUI(ctx)
        this.ayahAudioOption = ayahAudioOption
        this.searchUI = searchUI
        suraa = "سورة"
        suras = this.ctx.surasAr
        // With English as the language, the sura names come from the English array.
        if (this.ctx.language == "en") {
            suraa = ""
            suras = this.ctx.surasEn
        }
        databaseAccess = DatabaseAccess.getInstance(ctx, null)
        // bindViews must run first because the load in initViews writes headerSuraNameTV. The
        // initial setCurrentItem happens before handelListener attaches the page listener, so that
        // jump does not run the saving logic in onPageSelected.
        bindViews()
        initViews()
        handelListener()
    }

    private fun bindViews() {
        headerSuraNameTV = ctx.findViewById(R.id.headerSuraNameTV)
        headerWerdIV = ctx.findViewById(R.id.headerStarIV)
    }

    private fun initViews() {
        mPager.setBackgroundColor(Color.parseColor(user!!.theme!!.background))
        // The page count for the moshuf type sets both the seek bar maximum and the adapter size.
        val pagesSize = MoshufUtils.getMoshufSize(ctx.moshufType)
        detailsUI.moshufSeekBar!!.setMax(pagesSize.toFloat())
        quranPagesAdapter = ViewPagerAdapter(ctx.getSupportFragmentManager(), ctx.language, "moshuf", ctx.moshufType, pagesSize)
        mPager.setAdapter(quranPagesAdapter)
        mPager.setOffscreenPageLimit(1)
        // These six types stop once the adapter is set: there is no page table, no jump to the
        // saved page and no initMark call. The pager therefore opens at item 0, and markList stays
        // null until a mark tap calls initMark.
        if (ctx.moshufType == MoshufUtils.NASKH
                || ctx.moshufType == MoshufUtils.INDONESIAN
                || ctx.moshufType == MoshufUtils.TURKI
                || ctx.moshufType == MoshufUtils.URDU
                || ctx.moshufType == MoshufUtils.DAURI
                || ctx.moshufType == MoshufUtils.SHAMRALY) {
            return
        }
        // Falls back to page 1 when the user has no saved ayah. A saved pageNum of 50 sets the
        // seek bar to 50 and the pager item to 49.
        var cuurentPage = 1
        try {
            cuurentPage = user!!.ayah!!.pageNum
        } catch (e: NullPointerException) {
        }
        detailsUI.moshufSeekBar!!.setProgress(cuurentPage.toFloat())
        mPager.setCurrentItem(cuurentPage - 1)
        // Page models are read from the assets CSV off the main thread
        Observable
                .fromCallable<Boolean> {
                    // The list is replaced before reading, so it is non-null but may still be
                    // partial while the file is being read.
                    pageModels = ArrayList()
                    try {
                        val inputStream = ctx.getAssets().open("pages.csv")
                        val reader = BufferedReader(InputStreamReader(inputStream))
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            // Field 0 holds sura numbers joined by '-', field 1 the juz and field
                            // 2 the hizb. For example "2-3,3,5" gives sura ["2","3"], juza 3 and
                            // hizb 5.
                            val headerArray: Array<String> = line.toString().split(",").toTypedArray()
                            val pageModel = PageModel()
                            pageModel.juza = Integer.parseInt(headerArray.get(1))
                            pageModel.hizb = Integer.parseInt(headerArray.get(2))
                            pageModel.sura = headerArray.get(0).split("-").toTypedArray()
                            pageModels!!.add(pageModel)
                        }
                        reader.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (ignored: NullPointerException) {
                    }
                    // The emitted value is ignored; the subscriber only needs the signal that
                    // loading has finished.
                    true
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Uses the saved page captured before the load, not the pager's position when
                    // the load completes.
                    val pageModel = pageModels!![cuurentPage - 1]
                    val suraNames: Array<String> = pageModel.sura!!
                    suraa = ""
                    for (i in 0 until suraNames.size) {
                        // For sura ["2","3"], this reads suras[1] and suras[2] and builds a
                        // space-led string with both names.
                        suraa += " " + suras[Integer.parseInt(suraNames[i]) - 1]
                    }

                    headerSuraNameTV!!.text = suraa
                    // This set of types differs from the early-return list above because it
                    // includes SHUBA.
                    if (ctx.moshufType != MoshufUtils.SHAMRALY
                            && ctx.moshufType != MoshufUtils.SHUBA
                            && ctx.moshufType != MoshufUtils.NASKH
                            && ctx.moshufType != MoshufUtils.DAURI) {
                        detailsUI.markIV!!.visibility = View.VISIBLE
                    }
                    // Passes the page, hizb and juz numbers as Arabic digits, plus the name of the
                    // first sura on the page.
                    detailsUI.initViews(
                            Tools.converNumToArabic(cuurentPage.toString(), false),
                            Tools.converNumToArabic(pageModel.hizb.toString(), false),
                            Tools.converNumToArabic(pageModel.juza.toString(), false),
                            suras[Integer.parseInt(suraNames[0]) - 1])
                    // The jump waits for the page table and the page listener, so the header, the
                    // seek bar and the saved ayah follow the page opened.
                    try {
                        val extras = ctx.getIntent().extras
                        if (extras!!.containsKey("page_number")) {
                            // The extra is used directly as the zero-based item, and
                            // onPageSelected adds one to it.
                            mPager.setCurrentItem(ctx.getIntent().getIntExtra("page_number", 0))
                        }
                    } catch (ignored: NullPointerException) {
                    }
                }
        // Runs at once, before the CSV has loaded. The pager item has already been set to the
        // saved page, so the mark state matches that page.
        initMark()

    }

    /**
     * Reloads the whole marked-page list from the database on each call, then sets the icon for
     * the current page (item plus one).
     */
    fun initMark() {
        markList = ArrayList()
        databaseAccess.open()
        markList = databaseAccess.readPages
        databaseAccess.close()
        detailsUI.changeMark(checkMark(mPager.getCurrentItem() + 1))
    }

    /**
     * Needs markList to have been loaded by initMark first; otherwise the !! throws.
     */
    fun checkMark(currentPage: Int): Boolean {
        return markList!!.contains(currentPage)
    }

    private fun handelListener() {
        mPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // position is zero-based, and all stored and displayed page numbers are one-based.
            override fun onPageSelected(position: Int) {
                val pageNumber = position + 1
                try {
                    // Re-reading the user picks up changes saved elsewhere, such as by the audio
                    // option, before this listener writes the user back.
                    user = PrefUtils.getCurrentUser(ctx)
                    if (detailsUI.moshufSeekBar!!.getProgress() != pageNumber) detailsUI.moshufSeekBar!!.setProgress(pageNumber.toFloat())
                    Log.d("page111", "onPageSelected $pageNumber")
                    if (ctx.moshufType != MoshufUtils.NASKH
                            && ctx.moshufType != MoshufUtils.INDONESIAN
                            && ctx.moshufType != MoshufUtils.TURKI
                            && ctx.moshufType != MoshufUtils.URDU
                            && ctx.moshufType != MoshufUtils.DAURI
                            && ctx.moshufType != MoshufUtils.SHAMRALY) {
                        PrefUtils.setCurrentUser(user, ctx)
                        val pageModel = pageModels!![pageNumber - 1]
                        val suraNames: Array<String> = pageModel.sura!!
                        suraa = ""
                        for (i in 0 until suraNames.size) {
                            suraa += " " + suras[Integer.parseInt(suraNames[i]) - 1]
                        }
                        headerSuraNameTV!!.text = suraa
                        detailsUI.initViews(
                                Tools.converNumToArabic(pageNumber.toString(), false),
                                Tools.converNumToArabic(pageModel.hizb.toString(), false),
                                Tools.converNumToArabic(pageModel.juza.toString(), false),
                                suras[Integer.parseInt(suraNames[0]) - 1])
                        detailsUI.changeMark(checkMark(pageNumber))
                        // Only moves the saved ayah when the page has changed and search mode is
                        // off. It becomes the first ayah of the new page, looked up with the
                        // current ayahHelper, and playing audio restarts from it.
                        if (user!!.ayah!!.pageNum != pageNumber && !searchUI.isSearch) {
                            databaseAccess.open()
                            val ayah = databaseAccess.getFirstAyahPage(user!!.ayah!!.ayahHelper, pageNumber)
                            databaseAccess.close()
                            user!!.ayah = ayah
                            PrefUtils.setCurrentUser(user, ctx)
                            if (ayahAudioOption.isPlay) {
                                ayahAudioOption.play("ayah")
                                // One event object is posted twice, with its type changed from 5
                                // to 4 between the posts.
                                val events = ThemeEvents()
                                events.type = 5
                                EventBus.getDefault().post(events)
                                events.type = 4
                                EventBus.getDefault().post(events)
                            }
                        } else if (!searchUI.isSearch) {
                            PrefUtils.setCurrentUser(user, ctx)
                        }
                        // Hides the seek preview once a page has been selected.
                        detailsUI.seekDetailsRL!!.visibility = View.GONE
                    }
                } catch (ignored: NullPointerException) {
                } catch (ignored: IndexOutOfBoundsException) {
                }
                try {
                    val extras = ctx.getIntent().extras
                    if (extras!!.containsKey("conclusion")) {
                        Log.d("con12121", "confinalPage= $conFinalPage")
                        // With a final page of 14, arriving at page 14 shows the alert and records
                        // the conclusion once.
                        if (conFinalPage == pageNumber && !alertIsShown) {
                            ctx.showAlert(StringUtils.getString(ctx, "current_werd_done"), true)
                            alertIsShown = true
                            updateCurrentConclusion()
                            // Reloads the conclusion after the update, so conFinalPage follows
                            // whatever is now stored. alertIsShown stops the alert from repeating
                            // either way.
                            initFinalPage()
                        }
                    }
                } catch (ignored: NullPointerException) {
                }
                // Even pages get the left-page icon and odd pages the right-page icon, so page 2
                // shows left and page 3 shows right.
                if (pageNumber % 2 == 0) Glide.with(ctx).load(R.drawable.ic_left_page).fitCenter().into(detailsUI.pageDirIV!!)
                else Glide.with(ctx).load(R.drawable.ic_right_page).fitCenter().into(detailsUI.pageDirIV!!)
            }
        })
        val bottomDetailsLayout = ctx.findViewById<LinearLayout>(R.id.bottomDetailsLayout)
        // Forces left-to-right layout so the seek bar runs the same way in every locale.
        bottomDetailsLayout.layoutDirection = View.LAYOUT_DIRECTION_LTR
        detailsUI.moshufSeekBar!!.setOnSeekChangeListener(object : OnSeekChangeListener {
            // Only previews the page under the thumb by updating the header, details and mark
            // state. The pager itself does not move while dragging.
            override fun onSeeking(bubbleSeekBar: SeekParams) {
                if (ctx.moshufType == MoshufUtils.NASKH
                        || ctx.moshufType == MoshufUtils.INDONESIAN
                        || ctx.moshufType == MoshufUtils.TURKI
                        || ctx.moshufType == MoshufUtils.URDU
                        || ctx.moshufType == MoshufUtils.DAURI
                        || ctx.moshufType == MoshufUtils.SHAMRALY) {
                    return
                }
                try {
                    detailsUI.seekDetailsRL!!.visibility = View.VISIBLE
                    // Seek progress is one-based like the page numbers, so progress 1 reads
                    // pageModels[0].
                    val pageModel = pageModels!![bubbleSeekBar.progress - 1]
                    val suraNames: Array<String> = pageModel.sura!!
                    suraa = ""
                    for (i in 0 until suraNames.size) {
                        suraa += " " + suras[Integer.parseInt(suraNames[i]) - 1]
                    }

                    headerSuraNameTV!!.text = suraa
                    detailsUI.initViews(
                            Tools.converNumToArabic(bubbleSeekBar.progress.toString(), false),
                            Tools.converNumToArabic(pageModel.hizb.toString(), false),
                            Tools.converNumToArabic(pageModel.juza.toString(), false),
                            suras[Integer.parseInt(suraNames[0]) - 1])
                    detailsUI.changeMark(checkMark(bubbleSeekBar.progress))
                } catch (ignored: NullPointerException) {
                } catch (ignored: IndexOutOfBoundsException) {
                }
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {}
            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                // The pager moves only when the drag ends, to item progress minus one.
                mPager.setCurrentItem(seekBar.progress - 1)
                detailsUI.seekDetailsRL!!.visibility = View.GONE
            }
        })
        try {
            val extras = ctx.getIntent().extras
            // With a conclusion in the intent, the werd icon is shown and the final page is
            // computed. Tapping the icon records the current page, or deletes the conclusion at
            // page 604, and then closes the activity.
            if (extras!!.containsKey("conclusion")) {
                headerWerdIV!!.visibility = View.VISIBLE
                initFinalPage()
                headerWerdIV!!.setOnClickListener {
                    updateCurrentConclusion()
                    ctx.finish()
                }
            }
        } catch (ignored: NullPointerException) {
        }
        // Reloads markList first so the toggle works from the database state, not from a stale
        // cache.
        detailsUI.markIV!!.setOnClickListener {
            initMark()
            val pageNumber = mPager.getCurrentItem() + 1
            if (checkMark(pageNumber)) {
                databaseAccess.open()
                // Deletes every read row on this page, so duplicate rows for the page are all
                // removed.
                for (readValue in databaseAccess.readValues) {
                    if (readValue!!.pageNum == pageNumber) {
                        databaseAccess.deleteReadItem(readValue.id)
                    }
                }
                databaseAccess.close()
                detailsUI.changeMark(false)
                markList!!.remove(Integer.valueOf(pageNumber))
                Log.d("done251", "done")
            } else {
                databaseAccess.open()
                // Marks the page through its first ayah, looked up with the ayahHelper of the user
                // stored in preferences.
                val ayah = databaseAccess.getFirstAyahPage(PrefUtils.getCurrentUser(ctx)!!.ayah!!.ayahHelper, pageNumber)
                databaseAccess.addReadValue(ayah!!.id)
                databaseAccess.close()
                detailsUI.changeMark(true)
                markList!!.add(Integer.valueOf(pageNumber))
                Log.d("done251", "done")
            }
        }
    }

    private fun initFinalPage() {
        // The intent's "id" defaults to 1 when it is absent.
        conId = ctx.getIntent().getIntExtra("id", 1)
        con = ConclusionUtils.getCon(conId, ctx)
        // The werd's last page is inclusive: it starts at currentPage and spans entityPages pages,
        // so currentPage 10 with entityPages 5 gives 14, not 15; it ends at the last page, 604.
        conFinalPage = minOf(con!!.entityPages + con!!.currentPage - 1, 604)
    }

    /**
     * Stores the pager's current page (item plus one), not conFinalPage, as the conclusion's new
     * position.
     */
    private fun updateCurrentConclusion() {
        databaseAccess.open()
        // At final page 604 the conclusion row is deleted and its reminder cancelled. Any other
        // final page only advances the stored page.
        if (conFinalPage == 604) {
            databaseAccess.deleteConclusionItem(conId)
            NotificationScheduler.cancelReminder(ctx, AlarmReceiver::class.java, conId)
        } else {
            databaseAccess.updateCurrentPage(conId, mPager.getCurrentItem() + 1)
        }
        databaseAccess.close()
    }

    /**
     * Disables the seek bar, the scroll view and the layout, and hides the bar and the layout.
     * seekScroll is disabled but stays visible.
     */
    fun deActivateSeekerBar() {
        detailsUI.moshufSeekBar!!.isEnabled = false
        detailsUI.seekScroll!!.isEnabled = false
        detailsUI.allSeekLayout!!.isEnabled = false
        detailsUI.moshufSeekBar!!.visibility = View.GONE
        detailsUI.allSeekLayout!!.visibility = View.GONE
    }

    /**
     * Reverses deActivateSeekerBar: enables all three views and shows the bar and the layout
     * again.
     */
    fun activateSeekerBar() {
        detailsUI.moshufSeekBar!!.isEnabled = true
        detailsUI.seekScroll!!.isEnabled = true
        detailsUI.allSeekLayout!!.isEnabled = true
        detailsUI.moshufSeekBar!!.visibility = View.VISIBLE
        detailsUI.allSeekLayout!!.visibility = View.VISIBLE
    }
}
