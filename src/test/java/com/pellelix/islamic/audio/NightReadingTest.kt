package com.pellelix.islamic.audio

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pellelix.islamic.Host
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.TahajudActivity
import com.pellelix.islamic.activities.TahajudImagesAct
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.audio.AudioTest.Companion.click
import com.pellelix.islamic.audio.AudioTest.Companion.dialog
import com.pellelix.islamic.Host.row
import com.pellelix.islamic.audio.AudioTest.Companion.text
import com.pellelix.islamic.audio.AudioTest.Companion.user
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.helpers.SpeedyLinearLayoutManager
import com.pellelix.islamic.preferences.PrefUtils
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

/** Night reading: the mushaf's lines (TahajudActivity) and its page images (TahajudImagesAct). */
@RunWith(RobolectricTestRunner::class)
class NightReadingTest {
    @Before
    fun device() {
        // a new process starts at the default speed
        SpeedyLinearLayoutManager.MILLISECONDS_PER_INCH = 5025f
    }

    @After
    fun stop() {
        Host.stopServices()
        Host.offline()
        QuranPagesActivity.mPager = null
    }

    @Test
    fun readsLinesFromTheSavedPage() {
        val main = Host.main()
        savePage(4)
        row(main.window.decorView, "مصحف حفص").performClick()
        val q = Host.next(main) as QuranPagesActivity
        click(q, R.id.thajudMenuImg)
        val night = Host.next(q) as TahajudActivity
        val rv = night.findViewById<RecyclerView>(R.id.tahajudRV)
        Host.runUntil { rv.adapter != null }
        Host.runUntil(300)
        // every line of the mushaf, from the first line of page 4
        assertEquals(9046, rv.adapter!!.itemCount)
        val lines = rv.layoutManager as LinearLayoutManager
        assertEquals(31, lines.findFirstVisibleItemPosition())
        assertEquals("البقرة", text(night, R.id.headerSuraNameTV))

        // a tap hides the header and scrolls on, another shows it and stops
        scrollsUntilTapped(rv, night)

        speedAndNight(night)

        // back to the mushaf at the page of the first line shown: the last line of page 4
        lines.scrollToPositionWithOffset(45, 0)
        Host.runUntil(300)
        click(night, R.id.iconIV1)
        assertEquals(4, user().ayah!!.pageNum)
        assertEquals(QuranPagesActivity::class.java.name, shadowOf(night).nextStartedActivity.component!!.className)
        assertTrue(night.isFinishing)
    }

    @Test
    fun wholeAyatWhenStartedWithThem() {
        Host.main()
        val night = Host.launch(TahajudActivity::class.java, Intent(Host.app, TahajudActivity::class.java).putExtra("type", 2)).get()
        val rv = night.findViewById<RecyclerView>(R.id.tahajudRV)
        Host.runUntil { rv.adapter != null }
        assertEquals(6236, rv.adapter!!.itemCount)
        // a row that showed the basmalah of sura 2, reused for the first ayah of sura 1, shows none
        @Suppress("UNCHECKED_CAST")
        val ayat = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val reused = ayat.createViewHolder(rv, 0).also { ayat.bindViewHolder(it, 7) }
        assertEquals(View.VISIBLE, reused.itemView.findViewById<View>(R.id.bsmalahTV).visibility)
        ayat.bindViewHolder(reused, 0)
        assertEquals(View.GONE, reused.itemView.findViewById<View>(R.id.bsmalahTV).visibility)
        // the font panel's steps size the ayat and are kept
        Host.runUntil(300)
        val ayah = { rv.getChildAt(0).findViewById<TextView>(R.id.ayahTV).textSize }
        val before = ayah()
        click(night, R.id.iconIV1)
        click(night, R.id.increaseFontIV)
        assertEquals(20, user().tahajud!!.size)
        assertEquals(before + night.resources.displayMetrics.density, ayah(), 0.01f)
        click(night, R.id.decreaseFontIV)
        click(night, R.id.decreaseFontIV)
        assertEquals(18, user().tahajud!!.size)
    }

    /** Leaving either screen while its lines or pages are still being read (the io thread held back) ends the reading. */
    @Test
    fun leavingWhileLoadingEndsTheLoad() {
        Host.main()
        val io = TestScheduler()
        val errors = ArrayList<Throwable>()
        RxJavaPlugins.setIoSchedulerHandler { io }
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        try {
            Host.launch(TahajudActivity::class.java).pause().stop().destroy()
            Host.launch(TahajudImagesAct::class.java).pause().stop().destroy()
            io.triggerActions()
            Host.runUntil(300)
            assertEquals(listOf<Throwable>(), errors)
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun readsPageImages() {
        val main = Host.main()
        savePage(3)
        main.findViewById<AdapterView<*>>(R.id.mainGrid).let { it.performItemClick(it, 10, 10) }
        dialog(main, "TahajodDialogFragment").findViewById<View>(R.id.startBtn).performClick()
        Host.runUntil(300)
        val intent = shadowOf(main).nextStartedActivity
        val c = Host.launch(TahajudImagesAct::class.java, intent)
        val pages = c.get()
        val rv = pages.findViewById<RecyclerView>(R.id.tahajudRV)
        Host.runUntil { rv.adapter != null }
        Host.runUntil(300)
        val lm = rv.layoutManager as LinearLayoutManager
        assertEquals(604, rv.adapter!!.itemCount)
        assertEquals(2, lm.findFirstVisibleItemPosition())
        // the page's image comes from the stand-in
        val page = rv.findViewHolderForAdapterPosition(2)!!.itemView
        assertTrue(Host.runUntil { page.findViewById<ImageView>(R.id.pageImg).drawable != null && page.findViewById<View>(R.id.progressView).visibility == View.GONE })

        // the index jumps to a sura's first page
        click(pages, R.id.showQuranListLayout)
        row(dialog(pages, "QuranListDialogFragment"), "البقرة").performClick()
        Host.runUntil(300)
        assertEquals(1, lm.findFirstVisibleItemPosition())

        scrollsUntilTapped(rv, pages)

        speedAndNight(pages)

        // leaving saves the first ayah of the page shown
        lm.scrollToPositionWithOffset(9, 0)
        Host.runUntil(300)
        c.pause().stop().destroy()
        assertEquals(10, user().ayah!!.pageNum)
    }

    /** A tap hides the header and scrolls on by itself; another tap shows the header and stops. */
    private fun scrollsUntilTapped(rv: RecyclerView, a: FragmentActivity) {
        // the display draws its frames in the app's time, so the scroll goes on only as time passes
        ShadowChoreographer.setPaused(true)
        val start = rv.computeVerticalScrollOffset()
        Host.find(rv.getChildAt(0)) { it.hasOnClickListeners() }!!.performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.menuLayout).visibility)
        Host.advance(100)
        assertTrue(rv.layoutManager!!.isSmoothScrolling && rv.computeVerticalScrollOffset() > start)
        Host.find(rv.getChildAt(0)) { it.hasOnClickListeners() }!!.performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.menuLayout).visibility)
        assertTrue(!rv.layoutManager!!.isSmoothScrolling)
        ShadowChoreographer.setPaused(false)
        Host.advance(100) // the frame asked for while paused
    }

    /** The speed panel's faster and slower steps, and night mode on and off, saved. */
    private fun speedAndNight(a: FragmentActivity) {
        click(a, R.id.iconIV2)
        click(a, R.id.moveTopIV)
        assertEquals(4025f, SpeedyLinearLayoutManager.MILLISECONDS_PER_INCH)
        assertEquals(" + 16", ShadowToast.getTextOfLatestToast())
        click(a, R.id.moveDownIV)
        click(a, R.id.moveDownIV)
        assertEquals(6025f, SpeedyLinearLayoutManager.MILLISECONDS_PER_INCH)
        assertEquals(" + 14", ShadowToast.getTextOfLatestToast())

        val layout = a.findViewById<View>(R.id.tahajudLayout)
        click(a, R.id.iconIV3)
        assertTrue(user().tahajud!!.isNight)
        assertEquals(Color.BLACK, (layout.background as ColorDrawable).color)
        click(a, R.id.iconIV3)
        assertTrue(!user().tahajud!!.isNight)
        assertEquals(a.resources.getColor(R.color.quran_background), (layout.background as ColorDrawable).color)
    }

    private fun savePage(page: Int) {
        val u = user()
        val db = DatabaseAccess.getInstance(Host.app, null)
        db.open()
        u.ayah = db.getFirstAyahPage(u.ayah!!.ayahHelper, page)
        db.close()
        PrefUtils.setCurrentUser(u, Host.app)
    }
}
