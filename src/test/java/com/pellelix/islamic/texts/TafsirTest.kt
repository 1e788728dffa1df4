/*
 * Robolectric tests for the tafsir and i'rab screens reached from the grid and for the tafsir and
 * i'rab popups on the Hafs mushaf pages. They cover paging by scrolling, search, clearing and
 * back; changing the mofasser and the sura, which the app stores in the current user kept by
 * PrefUtils; reading downloaded databases with no network; and a stored tafsir file that is not a
 * database. Steps.main() clears downloads at the start of each test, and Host.offline() runs after
 * each one. Files are placed before the screen or the scroll that should read them, and
 * Host.noNetwork() is called before the steps that must work offline.
 */
package com.pellelix.islamic.texts

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.pellelix.islamic.Host
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.MainActivity
import com.pellelix.islamic.activities.TafserActivity
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.fragments.dialog.MofserDialogFragment
import com.pellelix.islamic.fragments.dialog.QuranListDialogFragment
import com.pellelix.islamic.fragments.dialog.TafserDialogFragment
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.texts.Steps.click
import com.pellelix.islamic.texts.Steps.count
import com.pellelix.islamic.texts.Steps.dialog
import com.pellelix.islamic.texts.Steps.downloaded
import com.pellelix.islamic.texts.Steps.root
import com.pellelix.islamic.texts.Steps.s
import com.pellelix.islamic.texts.Steps.search
import com.pellelix.islamic.texts.Steps.shows
import com.pellelix.islamic.texts.Steps.tap
import com.pellelix.islamic.texts.Steps.tapItem
import com.pellelix.islamic.utils.DownloadUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The tafsir and i'rab of a sura (grid 3 and 15) and their popup on the mushaf. */
@RunWith(RobolectricTestRunner::class)
class TafsirTest {
    @After
    fun stop() = Host.offline()

    /**
     * Taps the grid item with this title and returns the TafserActivity it starts. The cast fails
     * if another screen opens.
     */
    private fun open(main: MainActivity, title: String): TafserActivity {
        tapItem(root(main), title)
        return Host.next(main) as TafserActivity
    }

    private fun header(t: TafserActivity) = t.findViewById<TextView>(R.id.headerSuraNameTV).text.toString()

    /** Scrolls the tafsir to its end, where the next page is asked for. */
    private fun scrollToEnd(t: TafserActivity) {
        val sv = t.findViewById<NestedScrollView>(R.id.tafserSV)
        // The scroll view is given an exact size of 480 by 100 so that its child's measured height
        // exceeds the viewport and the bottom offset is defined. For example, a child 900 px tall
        // is scrolled to 800.
        val spec = { n: Int -> View.MeasureSpec.makeMeasureSpec(n, View.MeasureSpec.EXACTLY) }
        sv.measure(spec(480), spec(100))
        sv.layout(0, 0, 480, 100)
        sv.scrollTo(0, sv.getChildAt(0).measuredHeight - sv.measuredHeight)
        // The 500 ms wait lets the request for the next page, made at the end of the scroll,
        // finish before the test checks the rows.
        Host.runUntil(500)
    }

    private fun openMushaf(main: MainActivity): QuranPagesActivity {
        tap(root(main), "مصحف حفص")
        return Host.next(main) as QuranPagesActivity
    }

    @Test
    fun tafsirOfTheSuraPageByPageAndSearched() {
        val t = open(Steps.main(), "التفسير")
        val r = root(t)
        shows(r, "شرح الآية ٥ من سورة الفاتحة")
        assertEquals(s("sura_") + " الفاتحة", header(t))
        assertEquals("السعدي", t.findViewById<TextView>(R.id.mofserTV).text.toString())
        // The first online page ends before ayah 6, so paging can be checked below.
        assertEquals(0, count(r, "شرح الآية ٦ من"))

        scrollToEnd(t)
        shows(r, "شرح الآية ٧ من سورة الفاتحة")
        // Ayah 7 appears while ayah 1 is still there exactly once, so the next page was added
        // below the first one and not loaded over it.
        assertEquals(1, count(r, "شرح الآية ١ من"))

        search(r, R.id.searchET, "الحمد")
        assertTrue(Host.runUntil { count(r, "شرح الآية ٢ من") == 1 && count(r, "شرح الآية ١ من") == 0 })
        val field = t.findViewById<EditText>(R.id.searchET)
        // The search field stays disabled while search results are shown, until they are cleared.
        assertFalse(field.isEnabled)

        click(r, R.id.clearETImg)
        shows(r, "شرح الآية ١ من")
        assertTrue(field.isEnabled)
        assertEquals("", field.text.toString())

        // back clears a search first, then leaves
        search(r, R.id.searchET, "الحمد")
        // The first back press clears the search and keeps the screen open; only the second one
        // finishes it.
        t.onBackPressed()
        shows(r, "شرح الآية ١ من")
        assertTrue(field.isEnabled && !t.isFinishing)
        t.onBackPressed()
        assertTrue(t.isFinishing)
    }

    @Test
    fun theMofasserAndTheSuraAreChangedAndKept() {
        val t = open(Steps.main(), "التفسير")
        val r = root(t)
        shows(r, "شرح الآية ١ من")
        click(r, R.id.mofserLayout)
        val mofasserin = dialog(t, MofserDialogFragment::class.java)
        shows(root(mofasserin), "السعدي")
        tap(root(mofasserin), "تفسير تجريبي - مؤلف تجريبي")
        // Picking a mofasser closes the dialog at once.
        assertFalse(mofasserin.isAdded)
        shows(r, "بيان الآية ١ من سورة الفاتحة")
        // The text changes from the first mofasser's "شرح" wording to the second one's "بيان", so
        // no row from the old tafsir may remain.
        assertEquals(0, count(r, "شرح الآية"))
        assertEquals("تفسير تجريبي - مؤلف تجريبي", t.findViewById<TextView>(R.id.mofserTV).text.toString())
        // The chosen mofasser is saved in the current user kept by PrefUtils. The stored id is 1
        // for the entry picked here.
        assertEquals(1, PrefUtils.getCurrentUser(Host.app)!!.ayah!!.ayahHelper!!.mofser!!.id)

        click(r, R.id.showQuranListLayout)
        val index = dialog(t, QuranListDialogFragment::class.java)
        root(index).findViewById<EditText>(R.id.searchET).setText("الإخلاص")
        Host.runUntil(300)
        tap(root(index), "الإخلاص")
        shows(r, "بيان الآية ٤ من سورة الإخلاص")
        assertEquals(0, count(r, "سورة الفاتحة."))
        assertEquals(s("sura_") + " الإخلاص", header(t))
        // The sura picked from the index is saved as well; al-Ikhlas is sura 112.
        assertEquals(112, PrefUtils.getCurrentUser(Host.app)!!.ayah!!.suraNum)
    }

    @Test
    fun downloadedTafsirIsReadWithoutTheNetwork() {
        val main = Steps.main()
        downloaded("tafaser", "3.db", DownloadUtils.TAFSER_STORAGE_PATH)
        val t = open(main, "التفسير")
        val r = root(t)
        // the whole sura from the file, even online; the list of mofasserin is kept for later
        shows(r, "شرح الآية ٧ من سورة الفاتحة")
        click(r, R.id.mofserLayout)
        shows(root(dialog(t, MofserDialogFragment::class.java)), "السعدي")
        // Opening the mofasser list while online makes the app fetch it and keep it, as the
        // comment above says; the dialog is then closed.
        dialog(t, MofserDialogFragment::class.java).dismiss()

        Host.noNetwork()
        scrollToEnd(t)
        // Scrolling to the end offline must not load ayah 1 a second time.
        assertEquals(1, count(r, "شرح الآية ١ من"))
        search(r, R.id.searchET, "الحمد")
        assertTrue(Host.runUntil { count(r, "شرح الآية ٢ من") == 1 && count(r, "شرح الآية ١ من") == 0 })
        click(r, R.id.clearETImg)

        // a mofasser whose tafsir is not downloaded shows nothing offline
        click(r, R.id.mofserLayout)
        val mofasserin = dialog(t, MofserDialogFragment::class.java)
        // tap falls back to a row that contains the text, so this matches the full "تفسير تجريبي -
        // مؤلف تجريبي" entry.
        tap(root(mofasserin), "تفسير تجريبي")
        Host.runUntil(500)
        assertEquals(0, count(r, "الآية"))
    }

    @Test
    fun irabOfTheSuraOnlineAndDownloaded() {
        val main = Steps.main()
        val t = open(main, "الإعراب")
        shows(root(t), "(مبتدأ) والكلمة الثانية.")
        // Only the i'rab text after "(مبتدأ)" is expected here; a row that begins with "الأولى
        // (مبتدأ)" must not be shown.
        assertEquals(0, count(root(t), "الأولى (مبتدأ)"))
        assertEquals(View.GONE, t.findViewById<View>(R.id.card_view).visibility)
        assertEquals(0, count(root(t), "الآية ٦:"))
        // Finishing the screen returns to the main grid, so the same item can be opened again once
        // the file is in place.
        t.finish()

        downloaded("erab", "1.db", DownloadUtils.ERAB_STORAGE_PATH)
        Host.noNetwork()
        shows(root(open(main, "الإعراب")), "لإعراب الآية ٧:")
    }

    @Test
    fun popupOfTheAyahAndThePageWithItsShare() {
        val q = openMushaf(Steps.main())
        click(root(q), R.id.tafserMenuImg)
        // The tafsir menu is opened first; its ayah entry then opens the popup for the first ayah
        // of the current page.
        click(root(q), R.id.tafserAyahLayout)
        val ayah = dialog(q, TafserDialogFragment::class.java)
        shows(root(ayah), "شرح الآية ١ من سورة الفاتحة")
        assertEquals(s("sura_") + " الفاتحة", root(ayah).findViewById<TextView>(R.id.headerTxt).text.toString())
        // The ayah text ends with the ayah mark followed by the Arabic-Indic digit one.
        assertTrue(root(ayah).findViewById<TextView>(R.id.ayahTV).text.endsWith("۝١"))
        ayah.dismiss()
        // Waiting after dismiss lets the popup close, so the dialog() lookup below finds only the
        // page popup.
        Host.runUntil(200)

        click(root(q), R.id.tafserPageLayout)
        val page = dialog(q, TafserDialogFragment::class.java)
        shows(root(page), "شرح الآية ٧ من سورة الفاتحة")
        click(root(page), R.id.shareImg)
        val text = Steps.shared(q)!!
        // The shared text holds the ayah number in parentheses, then the sura line and the
        // mofasser line, each on its own line.
        assertTrue(text, text.contains(" (1)\n" + s("sura_") + " الفاتحة\n" + s("tafaser_sadi") + " السعدي\n"))
        // The share text ends with the tafsir of ayah 1 although the page popup shows ayat 1 to 7,
        // so the shared text is built with ayah 1 last.
        assertTrue(text, text.endsWith("شرح الآية ١ من سورة الفاتحة."))

        click(root(page), R.id.mofserLayout)
        tap(root(dialog(q, MofserDialogFragment::class.java)), "تفسير تجريبي")
        // Changing the mofasser inside the popup reloads the popup with the second tafsir, for the
        // whole page up to ayah 7.
        shows(root(page), "بيان الآية ٧ من سورة الفاتحة")
    }

    @Test
    fun irabPopupReadsTheDownloadedIrab() {
        val main = Steps.main()
        downloaded("erab", "1.db", DownloadUtils.ERAB_STORAGE_PATH)
        Host.noNetwork()
        val q = openMushaf(main)
        click(root(q), R.id.erabImg)
        click(root(q), R.id.erabAyahLayout)
        val d = dialog(q, TafserDialogFragment::class.java)
        shows(root(d), "لإعراب الآية ١:")
        // The card_view stays hidden in the i'rab popup, as it does on the i'rab screen.
        assertEquals(View.GONE, root(d).findViewById<View>(R.id.card_view).visibility)
        d.dismiss()
        Host.runUntil(200)

        click(root(q), R.id.erabPageLayout)
        val page = dialog(q, TafserDialogFragment::class.java)
        shows(root(page), "لإعراب الآية ٧:")
        page.dismiss()
        Host.runUntil(200)

        // al-Baqarah 6, the first ayah of page 3, has no row in the file: the popup shows none
        QuranPagesActivity.mPager!!.currentItem = 2
        Host.runUntil(200)
        click(root(q), R.id.erabAyahLayout)
        val none = dialog(q, TafserDialogFragment::class.java)
        Host.runUntil(300)
        // With no row to show, the popup's progress view must still be hidden.
        assertEquals(View.GONE, root(none).findViewById<View>(R.id.tafserPD).visibility)
        assertEquals(0, count(root(none), "لإعراب"))
    }

    @Test
    fun aStoredTafsirThatIsNoDatabaseShowsNothing() {
        val main = Steps.main()
        File(DownloadUtils.TAFSER_STORAGE_PATH).mkdirs()
        // Plain text stored under the name of a downloaded tafsir makes the screen open a file
        // that is not a SQLite database.
        File(DownloadUtils.TAFSER_STORAGE_PATH, "3.db").writeText("not a database")
        val uncaught = ArrayList<String>()
        val host = Thread.getDefaultUncaughtExceptionHandler()
        // Every uncaught exception, on any thread, is recorded instead of being thrown, so an
        // error on a background thread fails the assertion below.
        Thread.setDefaultUncaughtExceptionHandler { t, e -> uncaught.add("${t.name}: $e") }
        try {
            val t = open(main, "التفسير")
            Host.runUntil(500)
            assertEquals(0, count(root(t), "الآية"))
            assertEquals(listOf<String>(), uncaught)
        } finally {
            // The earlier handler is put back even if an assertion fails, so later tests keep the
            // usual handling.
            Thread.setDefaultUncaughtExceptionHandler(host)
        }
    }
}
