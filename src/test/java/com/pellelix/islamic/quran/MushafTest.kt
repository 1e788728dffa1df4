/*
 * Tests of the Hafs mushaf screen under Robolectric. Each page is a QuranPageFragment whose
 * WebView loads an asset HTML page. The tests stand in for the page's script by calling the
 * WebAppInterface registered as "AndroidInterface", then firing the web view's long-click listener
 * or its client's onPageFinished. The PageScripts shadow records each script the app runs, which
 * is how the tests read what happened on the page. Several things are shared static state that
 * outlives a single test: Constants.CURRENT_HIGHLIGHT, FileProvider's cache,
 * QuranPagesActivity.mPager and the user saved through PrefUtils. fresh() and stop() reset them.
 * The order of calls matters: showToast must report an ayah before press, and dialog() must wait
 * for its fragment before the test uses it.
 */
package com.pellelix.islamic.quran

import android.app.AlarmManager
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.flask.colorpicker.ColorPickerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.pellelix.islamic.Host
import com.pellelix.islamic.Host.row
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.MainActivity
import com.pellelix.islamic.activities.TahajudActivity
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.activities.quran_pages.QuranTransPagesActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.events.AudioEvents
import com.pellelix.islamic.fragments.QuranPageFragment
import com.pellelix.islamic.fragments.dialog.MofserDialogFragment
import com.pellelix.islamic.fragments.dialog.QuranListDialogFragment
import com.pellelix.islamic.fragments.dialog.RecDialogFragment
import com.pellelix.islamic.fragments.dialog.SearchDialogFragment
import com.pellelix.islamic.fragments.dialog.TafserDialogFragment
import com.pellelix.islamic.fragments.dialog.TahajodDialogFragment
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.services.AudioService
import com.pellelix.islamic.services.audios.AyahAudioService
import com.pellelix.islamic.utils.Constants
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.Tools
import com.pellelix.islamic.web_interface.WebAppInterface
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** The Hafs mushaf screen (QuranPagesActivity) reached from the main screen's carousel. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class MushafTest {
    @Before
    fun fresh() {
        // what a new process starts with: no tapped ayah, no file roots of an earlier one
        Constants.CURRENT_HIGHLIGHT = ""
        // sCache is a private static field, so it is replaced by reflection with an empty map.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
    }

    @After
    fun stop() {
        Host.stopServices()
        Host.offline()
        // a new process starts with no screen
        QuranPagesActivity.mPager = null
        QuranTransPagesActivity.mPager = null
    }

    @Test
    fun readsHafsPageByPage() {
        val main = Host.main()
        // var, because the screen is opened a second time at the end of the test.
        var q = openHafs(main)
        val web = web(q, 0)
        // Page index 0 loads page001.html. The file number is the index plus one, padded to three
        // digits, so index 603 loads page604.html.
        assertEquals("file:///android_asset/moshuf/page001.html", shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidInterface") is WebAppInterface)
        // The header is filled after the screen opens, so the test waits for it. Its sura names
        // start with a space.
        Host.runUntil { text(q, R.id.headerSuraNameTV) != "" }
        assertEquals(" الفاتحة", text(q, R.id.headerSuraNameTV))
        assertEquals("١", text(q, R.id.pageBtnTV))
        // the page finishes loading: its script gets the colours of the theme and no highlight
        loaded(web)
        // The scripts must run in this order: the four theme colours, then removeHighlight,
        // because CURRENT_HIGHLIGHT was cleared in fresh(). Each call is wrapped as
        // javascript:alert(...).
        assertEquals(listOf("changeBackgroundColor('#FFF5E0')", "changeAyaNumbersColor('#B4834D')", "changeAyatColor('#000000')",
            "changeSymbolsColor('#5A3A3A')", "removeHighlight ()").map { "javascript:alert($it)" }, scripts(web))

        swipe(q)
        assertEquals(1, QuranPagesActivity.mPager!!.currentItem)
        assertEquals("file:///android_asset/moshuf/page002.html", shadowOf(web(q, 1)).lastLoadedUrl)
        assertEquals(" البقرة", text(q, R.id.headerSuraNameTV))
        assertEquals("٢", text(q, R.id.pageBtnTV))
        // The saved position follows the page shown: sura 2, ayah 1, page 2.
        val saved = user().ayah!!
        assertEquals(listOf(2, 1, 2), listOf(saved.suraNum, saved.ayahNum, saved.pageNum))

        // a tap on the page shows the header (with the ayah's tafsir popup), a second hides it
        tap(web(q, 1))
        // pageDetailsVisible and the layout's visibility both have to agree.
        assertTrue(q.pageDetailsVisible)
        assertEquals(View.VISIBLE, q.findViewById<View>(R.id.pageDetailsLayout).visibility)
        // The tafsir popup is found by TafserDialogFragment.TAG_TAFSER.
        assertTrue(q.supportFragmentManager.findFragmentByTag(TafserDialogFragment.TAG_TAFSER) != null)
        // the seek bar to its end: the last page
        seek(q, 1f)
        // A fraction of 1 takes the pager to index 603, the last of 604 pages. The header then
        // lists the last page's three suras.
        assertEquals(603, QuranPagesActivity.mPager!!.currentItem)
        assertEquals(" الإخلاص الفلق الناس", text(q, R.id.headerSuraNameTV))
        assertEquals("٣٠", text(q, R.id.juzaBtnTV))
        assertEquals("٦٠", text(q, R.id.hizbBtnTV))
        tap(web(q, 603))
        // The second tap on the same page hides the details again.
        assertFalse(q.pageDetailsVisible)

        // closed and opened again: the saved page
        q.onBackPressed()
        q = openHafs(main)
        // The reopened screen starts at the saved page instead of page 1.
        assertEquals(603, QuranPagesActivity.mPager!!.currentItem)
        assertEquals("file:///android_asset/moshuf/page604.html", shadowOf(web(q, 603)).lastLoadedUrl)
    }

    @Test
    @Config(qualifiers = "land")
    fun sizesThePagesInLandscape() {
        val q = openHafs(Host.main())
        // the first two pages keep their own sizes but for the sura banner; the others are sized to the screen
        loaded(web(q, 0))
        // Only the first script of page 0 is compared here.
        assertEquals("javascript:alert(setHeaderSizes('100vmin','15vmin','10vmin','8vmin'))", scripts(web(q, 0)).first())
        swipe(q)
        swipe(q)
        loaded(web(q, 2))
        // take(4) keeps the four sizing calls and leaves out the colour scripts that follow them.
        assertEquals(listOf("setHeaderSizes('130vmin','20vmin','15vmin','10vmin')", "setSuraNameFontSizes('5vmin')",
            "setSizes ('20vmin','99%','11vmin', '')", "setContentSize ('auto','99%')").map { "javascript:alert($it)" }, scripts(web(q, 2)).take(4))
    }

    @Test
    fun selectsAyahCopiesAndShares() {
        val q = openHafs(Host.main())
        val web = web(q, 0)
        // a long press where no ayah was tapped opens no menu
        press(web)
        assertFalse(q.moshufMenuVisible)
        // a tap on an ayah while the header is hidden only moves the highlight there
        page(web).showToast("1-5")
        tap(web)
        // With the header hidden, the tap runs one hightLightColor call for the reported ayah.
        assertEquals("javascript:alert(hightLightColor('1-5'))", scripts(web).last())
        // The reported ayah is also saved as the user's current ayah.
        assertEquals(5, user().ayah!!.ayahNum)
        assertFalse(q.moshufMenuVisible)
        // the page's script reports the tapped ayah, then the long press
        page(web).showToast("1-3")
        press(web)
        assertTrue(q.moshufMenuVisible)
        // The shadow's own lastEvaluatedJavascript matches the highlight that PageScripts recorded
        // last.
        assertEquals("javascript:alert(hightLightColor('1-3'))", shadowOf(web).lastEvaluatedJavascript)
        assertEquals(3, user().ayah!!.ayahNum)

        click(q, R.id.copyImg)
        click(q, R.id.copyAyahLayout)
        // A copied ayah is its text, its number in brackets, a line break and the sura's name.
        assertEquals(user().ayah!!.text + " (3) \nسورة الفاتحة", clip())
        // The copy choice also closes the ayah menu.
        assertFalse(q.moshufMenuVisible)

        page(web).showToast("1-2")
        press(web)
        click(q, R.id.copyImg)
        click(q, R.id.copyPageLayout)
        // The page is copied later than a single ayah. The wait ends once the clip ends with the
        // sura name and holds "(7)", the page's last ayah.
        Host.runUntil { clip().endsWith("الفاتحة") && clip().contains("(7)") }
        // Ayat are joined in order, each followed by its number in brackets, starting from ayah 1.
        assertTrue(clip(), clip().startsWith(ayah(1, 1).text + " (1) " + ayah(1, 2).text + " (2) "))

        click(q, R.id.shareImg)
        click(q, R.id.shareAyahLayout)
        // shared() unwraps the chooser's EXTRA_INTENT to get the text that was sent.
        assertEquals(user().ayah!!.text + " (2) \nسورة الفاتحة", shared(q).getStringExtra(Intent.EXTRA_TEXT))
        click(q, R.id.shareImg)
        click(q, R.id.sharePageLayout)
        // The page's text is built before the chooser starts, so the test waits for the started
        // activity.
        Host.runUntil { shadowOf(q).peekNextStartedActivity() != null }
        assertTrue(shared(q).getStringExtra(Intent.EXTRA_TEXT)!!.contains("(7)"))
        click(q, R.id.shareImg)
        click(q, R.id.shareImageLayout)
        // The image share is read straight from the started intent.
        val send = shadowOf(q).nextStartedActivity
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI uses the app's FileProvider authority, and the file sits in the external
        // pictures directory.
        assertEquals("content://com.pellelix.islamic.provider/pictures/to-share.png", uri.toString())
        // a PNG of the page
        val png = File(q.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "to-share.png").readBytes()
        // Bytes 1 to 3 of a PNG file are the ASCII letters P, N, G of its signature.
        assertEquals("PNG", String(png, 1, 3))
    }

    @Test
    fun readsTafsirAndIrabOfAyahAndPage() {
        val q = openHafs(Host.main())
        page(web(q, 0)).showToast("1-3")
        press(web(q, 0))
        click(q, R.id.tafserMenuImg)
        click(q, R.id.tafserAyahLayout)
        var t = dialog<TafserDialogFragment>(q, TafserDialogFragment.TAG_TAFSER)
        // Opened from the menu, the dialog has type "ayah", content tafser_text and popup false.
        assertEquals(listOf("ayah", "tafser_text", false), t.requireArguments().let { listOf(it.getString("type"), it.getString("content"), it.getBoolean("popup")) })
        Host.runUntil { text(t, R.id.resultTV).isNotEmpty() }
        assertEquals("السعدي", text(t, R.id.mofserTV))
        // The result text names ayah 3 in Arabic digits.
        assertTrue(text(t, R.id.resultTV), text(t, R.id.resultTV).contains("الآية ٣ من سورة الفاتحة"))
        // another mufassir, chosen from the dialog, comes back through the screen
        t.requireView().findViewById<View>(R.id.mofserLayout).performClick()
        val list = dialog<DialogFragment>(q, MofserDialogFragment.TAG_MOFSERS)
        Host.runUntil { Host.texts(list.requireView()).contains("تفسير تجريبي - مؤلف تجريبي") }
        row(list.requireView(), "تفسير تجريبي - مؤلف تجريبي").performClick()
        // The wait ends only when both the mufassir's name and the text have left the first
        // mufassir behind.
        Host.runUntil { text(t, R.id.mofserTV) != "السعدي" && !text(t, R.id.resultTV).contains("السعدي") }
        assertTrue(text(t, R.id.mofserTV).startsWith("تفسير تجريبي"))
        t.dismiss()

        page(web(q, 0)).showToast("1-5")
        press(web(q, 0))
        click(q, R.id.tafserMenuImg)
        click(q, R.id.tafserPageLayout)
        t = dialog(q, TafserDialogFragment.TAG_TAFSER)
        // The page tafsir lists 7 rows, one per ayah of page 1.
        Host.runUntil { t.requireView().findViewById<RecyclerView>(R.id.tafserRV2).adapter?.itemCount == 7 }
        assertEquals("سورة الفاتحة", text(t, R.id.headerTxt))
        t.dismiss()

        click(q, R.id.erabImg)
        click(q, R.id.erabAyahLayout)
        t = dialog(q, TafserDialogFragment.TAG_TAFSER)
        assertEquals("erab_text", t.requireArguments().getString("content"))
        Host.runUntil { text(t, R.id.resultTV).isNotEmpty() }
        // The card_view is hidden in the irab result.
        assertEquals(View.GONE, t.requireView().findViewById<View>(R.id.card_view).visibility)
        t.dismiss()
        click(q, R.id.erabImg)
        click(q, R.id.erabPageLayout)
        t = dialog(q, TafserDialogFragment.TAG_TAFSER)
        // The page irab also lists the page's 7 ayat.
        Host.runUntil { t.requireView().findViewById<RecyclerView>(R.id.tafserRV2).adapter?.itemCount == 7 }
    }

    @Test
    fun marksAyatAndPagesAndListsBookmarks() {
        val q = openHafs(Host.main())
        page(web(q, 0)).showToast("1-4")
        press(web(q, 0))
        click(q, R.id.markImg)
        click(q, R.id.markReadLayout)
        var marks = dialog<DialogFragment>(q, "MarkDialogFragment")
        // The mark list loads after the dialog opens, so the test waits for its one row.
        Host.runUntil { rows(marks) == 1 }
        assertEquals("علامة القراءة", text(marks, R.id.headerTV))
        // Sura, ayah ٤ and page ١, in Arabic digits.
        assertEquals(listOf("سورة الفاتحة", "٤", "١"), listOf(text(marks, R.id.suraTV), text(marks, R.id.ayahNumTV), text(marks, R.id.pageTV)))
        marks.dismiss()
        page(web(q, 0)).showToast("1-6")
        press(web(q, 0))
        click(q, R.id.markImg)
        click(q, R.id.markMemoriesLayout)
        marks = dialog(q, "MarkDialogFragment")
        Host.runUntil { rows(marks) == 1 }
        assertEquals("علامة الحفظ", text(marks, R.id.headerTV))
        assertEquals("٦", text(marks, R.id.ayahNumTV))
        marks.dismiss()
        // Lets the dismissed dialog finish leaving before the swipe.
        Host.runUntil(300)

        // the page's read mark on the bottom bar: set for page 2, then taken off page 1 (marked by its ayah 4)
        swipe(q)
        click(q, R.id.markIV)
        // readPages() lists the marked pages in ascending order.
        assertEquals(listOf(1, 2), readPages())
        swipe(q, back = true)
        click(q, R.id.markIV)
        // Taking page 1's mark off leaves only page 2.
        assertEquals(listOf(2), readPages())

        // the bookmarks from the drawer: a tap opens the page, a swipe deletes, undo restores
        click(q, R.id.menuImg)
        // The bookmarks row is found in the activity's own navigation drawer.
        row(q.findViewById(R.id.nav_view), "العلامات", shown = false).performClick()
        marks = dialog(q, "MarkDialogFragment")
        Host.runUntil { rows(marks) == 1 }
        val rv = marks.requireView().findViewById<RecyclerView>(R.id.rvList)
        swipeLeft(rv, 0)
        // Swiping the row away deletes it, and the read mark of page 2 goes with it.
        assertEquals(0, rows(marks))
        assertEquals(listOf<Int>(), readPages())
        // The undo row restores both the row and page 2's read mark.
        row(marks.requireView(), "إعادة الآية").performClick()
        Host.runUntil(300)
        assertEquals(1, rows(marks))
        assertEquals(listOf(2), readPages())
        tapItem(rv, 0)
        // Tapping the bookmark opens page 2 at pager index 1 and closes the dialog.
        assertEquals(1, QuranPagesActivity.mPager!!.currentItem)
        assertFalse(marks.isAdded)
    }

    @Test
    fun findsSurasAndPlaces() {
        val main = Host.main()
        val q = openHafs(main)
        click(q, R.id.showQuranListLayout)
        var index = dialog<DialogFragment>(q, QuranListDialogFragment.TAG_QURAN_LIST)
        assertEquals("الفهرس", text(index, R.id.headerSuraNameTV))
        index.requireView().findViewById<EditText>(R.id.searchET).setText("الكهف")
        // The index filters suras as the text is set, leaving a single row.
        Host.runUntil { rows(index, R.id.suraRV) == 1 }
        tapItem(index.requireView().findViewById(R.id.suraRV), 0)
        // Sura 18 starts on page 293, at index 292; its header also names the sura before it on
        // that page.
        assertEquals(292, QuranPagesActivity.mPager!!.currentItem)
        assertEquals(" الإسراء الكهف", text(q, R.id.headerSuraNameTV))
        // the page's file is in the app's assets and holds exactly the ayat of page 293
        val url = shadowOf(web(q, 292)).lastLoadedUrl
        assertEquals("file:///android_asset/moshuf/page293.html", url)
        val html = q.assets.open(url.removePrefix("file:///android_asset/")).reader().readText()
        val db = DatabaseAccess.getInstance(Host.app, null).apply { open() }
        // Page 293 with blank search text makes getAyah list that page's ayat, which are then
        // mapped to "sura-ayah".
        val ayat = db.getAyah(user().ayah!!.ayahHelper!!, 0, 0, 293, 0, "").map { "${it.suraNum}-${it.ayahNum}" }
        db.close()
        // distinct keeps the first occurrence of each data-a value, so the page's order has to
        // match the database order.
        assertEquals(ayat, Regex("data-a=\"([0-9-]+)\"").findAll(html).map { it.groupValues[1] }.distinct().toList())

        // the search bar's filters: a sura, a juz, a hizb, a page
        click(q, R.id.filterIcon)
        assertEquals(View.VISIBLE, q.findViewById<View>(R.id.searchFilterLayout).visibility)
        // back closes the filter first, not the screen
        q.onBackPressed()
        assertEquals(View.GONE, q.findViewById<View>(R.id.searchFilterLayout).visibility)
        assertFalse(q.isFinishing)
        click(q, R.id.filterIcon)
        click(q, R.id.suraET)
        index = dialog(q, QuranListDialogFragment.TAG_QURAN_LIST)
        // Row 1 is sura 2, which starts at pager index 1. Picking it writes the sura's name into
        // suraET.
        tapItem(index.requireView().findViewById(R.id.suraRV), 1)
        assertEquals(1, QuranPagesActivity.mPager!!.currentItem)
        assertEquals("البقرة", text(q, R.id.suraET))
        // Each triple is a field, the row tapped and the expected pager index; for example, hizb
        // row 4 goes to index 41. The field then shows row + 1, and the sura field is cleared.
        for ((field, row, item) in listOf(Triple(R.id.juzaET, 1, 21), Triple(R.id.hizbET, 4, 41), Triple(R.id.pageET, 99, 99))) {
            click(q, field)
            val choices = dialog<DialogFragment>(q, "TextChoicesFragment")
            tapItem(choices.requireView().findViewById(R.id.listRV), row)
            assertEquals(item, QuranPagesActivity.mPager!!.currentItem)
            assertEquals("${row + 1}", text(q, field))
            assertEquals("", text(q, R.id.suraET))
        }
    }

    @Test
    fun opensIndexAndBookmarksFromTheMainScreen() {
        val main = Host.main()
        row(main.findViewById(R.id.nav_view), "الفهرس", shown = false).performClick()
        val index = dialog<DialogFragment>(main, QuranListDialogFragment.TAG_QURAN_LIST)
        // Row 17 is sura 18, which opens a new mushaf screen on page 293.
        tapItem(index.requireView().findViewById(R.id.suraRV), 17)
        var q = Host.next(main) as QuranPagesActivity
        Host.runUntil { text(q, R.id.headerSuraNameTV) == " الإسراء الكهف" }
        assertEquals(292, QuranPagesActivity.mPager!!.currentItem)
        assertEquals("٢٩٣", text(q, R.id.pageBtnTV))
        assertEquals(293, user().ayah!!.pageNum)
        // Marks page 293 as read, then moves on and leaves. The bookmark list then holds that one
        // page.
        click(q, R.id.markIV)
        swipe(q)
        q.onBackPressed()
        // the closed screen is destroyed, which releases its pager
        QuranPagesActivity.mPager = null

        row(main.findViewById(R.id.nav_view), "العلامات", shown = false).performClick()
        val marks = dialog<DialogFragment>(main, "MarkDialogFragment")
        Host.runUntil { rows(marks) == 1 }
        tapItem(marks.requireView().findViewById(R.id.rvList), 0)
        q = Host.next(main) as QuranPagesActivity
        // The reopened screen is checked once its page button shows ٢٩٣.
        Host.runUntil { text(q, R.id.pageBtnTV) == "٢٩٣" }
        assertEquals(292, QuranPagesActivity.mPager!!.currentItem)
        assertEquals("٢٩٣", text(q, R.id.pageBtnTV))
        assertEquals(293, user().ayah!!.pageNum)
    }

    @Test
    fun searchesTheText() {
        val main = Host.main()
        val q = openHafs(main)
        val search = q.findViewById<EditText>(R.id.searchET)
        search.setText("  ")
        click(q, R.id.searchBtn)
        // Text made only of spaces counts as empty: a toast asks for input, and no dialog opens.
        assertEquals("أدخل نص البحث", ShadowToast.getTextOfLatestToast())

        search.setText("zzzz")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        var found = dialog<DialogFragment>(q, SearchDialogFragment.TAG_SEARCH)
        // An unknown word opens the search dialog, which shows its no-result layout.
        Host.runUntil { found.requireView().findViewById<View>(R.id.noResultLayout).visibility == View.VISIBLE }
        found.dismiss()

        // the usual spelling finds a word the mushaf writes with a dagger alef
        search.setText("العالمين")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        found = dialog(q, SearchDialogFragment.TAG_SEARCH)
        Host.runUntil { rows(found, R.id.ayahRV) > 0 }
        // The first hit is ayah 2 of al-Fatiha.
        assertEquals(listOf("سورة الفاتحة", "٢"), listOf(text(found, R.id.suraTV), text(found, R.id.ayahNumTV)))
        found.dismiss()

        search.setText("الكهف")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        found = dialog(q, SearchDialogFragment.TAG_SEARCH)
        Host.runUntil { rows(found, R.id.ayahRV) > 0 }
        val count = rows(found, R.id.ayahRV)
        // The details line shows the query in quotes, then the number of hits in Arabic digits
        // from Tools.converNumToArabic.
        assertEquals(" \"الكهف\" - " + Tools.converNumToArabic("$count", false), text(found, R.id.detailsTV))
        assertEquals("سورة الكهف", text(found, R.id.suraTV))
        tapItem(found.requireView().findViewById(R.id.ayahRV), 0)
        val hit = user().ayah!!
        assertEquals(18, hit.suraNum)
        // The pager goes to the hit's page number minus one.
        assertEquals(hit.pageNum - 1, QuranPagesActivity.mPager!!.currentItem)
        val web = web(q, hit.pageNum - 1)
        loaded(web)
        // Once the page has loaded, its script highlights the tapped ayah.
        assertEquals("javascript:alert(hightLightColor('18-${hit.ayahNum}'))", shadowOf(web).lastEvaluatedJavascript)
        assertFalse(found.isAdded)
    }

    @Test
    fun searchesFromTheNightReading() {
        val main = Host.main()
        grid(main, "التهجد")
        dialog<DialogFragment>(main, TahajodDialogFragment.TAG_TAHAJOD).requireView().findViewById<View>(R.id.startBtn2).performClick()
        val night = Host.next(main) as TahajudActivity
        // Lets the night reading's lines load before the search.
        Host.runUntil(2000)
        night.findViewById<EditText>(R.id.searchET).apply { setText("الكهف") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val found = dialog<DialogFragment>(night, SearchDialogFragment.TAG_SEARCH)
        Host.runUntil { rows(found, R.id.ayahRV) > 0 }
        tapItem(found.requireView().findViewById(R.id.ayahRV), 0)
        val lines = night.findViewById<RecyclerView>(R.id.tahajudRV).layoutManager as LinearLayoutManager
        Host.runUntil { lines.findFirstVisibleItemPosition() > 0 }
        // The list scrolls far down, past its 2000th line, towards sura 18.
        assertTrue(lines.findFirstVisibleItemPosition() > 2000)
        assertFalse(found.isAdded)
    }

    @Test
    fun coloursThePages() {
        val q = openHafs(Host.main())
        val web = web(q, 0)
        page(web).showToast("1-1")
        press(web)
        // back closes the ayah menu first, not the screen
        q.onBackPressed()
        assertFalse(q.moshufMenuVisible || q.isFinishing)
        page(web).showToast("1-1")
        press(web)
        // Each swatch is paired with the script it must run. The theme menu is opened again before
        // every swatch.
        val swatches = listOf(R.id.back_color4 to "changeBackgroundColor('#000000')", R.id.sign_color2 to "changeSymbolsColor('#B4834D')",
            R.id.number_color3 to "changeAyaNumbersColor('#5A3A3A')", R.id.title_color1 to "changeAyatColor('#FFFFFF')")
        for ((swatch, js) in swatches) {
            click(q, R.id.themeImg)
            click(q, swatch)
            assertTrue(scripts(web).contains("javascript:alert($js)"))
        }
        val theme = user().theme!!
        // The four chosen colours are saved in the user's theme.
        assertEquals(listOf("#000000", "#B4834D", "#5A3A3A", "#FFFFFF"), listOf(theme.background, theme.sign, theme.number, theme.title))
        // A black background is also set on the pager itself.
        assertEquals(Color.BLACK, (QuranPagesActivity.mPager!!.background as ColorDrawable).color)
        // the colour picker: a grey of its last column for the text
        click(q, R.id.themeImg)
        click(q, R.id.title_plus)
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        val wheel = Host.find(picker.window!!.decorView) { it is ColorPickerView }!!
        // The wheel is split into 13 cells each way, and the touch lands in the middle of the last
        // column's third row.
        val cell = wheel.width / 13f
        val t = SystemClock.uptimeMillis()
        // A single ACTION_UP is enough to pick a colour on the wheel.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 12.5f * cell, 2.5f * cell, 0))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.runUntil(300)
        assertEquals("#999999", user().theme!!.title)
        assertTrue(scripts(web).contains("javascript:alert(changeAyatColor('#999999'))"))
    }

    @Test
    fun readsTheDaysPlan() {
        val main = Host.main()
        fun werd(): DialogFragment {
            grid(main, "الورد اليومي")
            return dialog(main, "WerdOptionFragment")
        }
        // A plan named ختمة, 201 days long, with its reminder switched on.
        werd().requireView().findViewById<View>(R.id.addConclusionBtn).performClick()
        val add = dialog<DialogFragment>(main, "AddConclusionFragment").requireView()
        add.findViewById<EditText>(R.id.nameET).setText("ختمة")
        add.findViewById<EditText>(R.id.durationET).setText("201")
        add.findViewById<CompoundButton>(R.id.alarmSwitch).isChecked = true
        add.findViewById<View>(R.id.saveBtn).performClick()
        Host.runUntil(300)
        // Exactly one alarm is scheduled. Its PendingIntent is kept so the test can check later
        // that it was cancelled.
        val reminder = shadowOf(main.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().operation
        fun session(): QuranPagesActivity {
            // Starting a session opens the plans list. Its first row then opens the mushaf screen
            // at the plan's page.
            werd().requireView().findViewById<View>(R.id.startBtn2).performClick()
            val plans = Host.next(main)!!
            tapItem(plans.findViewById(R.id.conRV), 0)
            return Host.next(plans) as QuranPagesActivity
        }
        var q = session()
        // The star shows only in a plan session.
        assertEquals(View.VISIBLE, q.findViewById<View>(R.id.headerStarIV).visibility)
        assertEquals(0, QuranPagesActivity.mPager!!.currentItem)
        // the day's three pages: the third ends the day's reading
        swipe(q)
        assertEquals(null, Host.alert(q))
        swipe(q)
        assertEquals("أتممت ورد اليوم", Host.alert(q))
        // The plan saved that reading has reached page 3.
        assertEquals(3, plan()!!.currentPage)
        // on to page 603 and the star: saved, the screen closes
        click(q, R.id.filterIcon)
        click(q, R.id.pageET)
        // Row 602 of the page choices is page 603.
        tapItem(dialog<DialogFragment>(q, "TextChoicesFragment").requireView().findViewById(R.id.listRV), 602)
        click(q, R.id.headerStarIV)
        // The star saves the page and closes the screen.
        assertTrue(q.isFinishing)
        assertEquals(603, plan()!!.currentPage)
        // the closed screen is destroyed, which releases its pager
        QuranPagesActivity.mPager = null
        // the next day would run past the last page: it ends at page 604, and the plan with it, its reminder too
        q = session()
        // The new session resumes at page 603, which is index 602.
        assertEquals(602, QuranPagesActivity.mPager!!.currentItem)
        swipe(q)
        assertEquals("أتممت ورد اليوم", Host.alert(q))
        // Reaching the last page ends the plan: no plan is left in the database.
        assertEquals(null, plan())
        // The reminder's PendingIntent is cancelled along with the plan.
        assertTrue(shadowOf(reminder).isCanceled)
    }

    @Test
    fun recitesAyahByAyahAndFollowsThePages() {
        // Host.decoders() is called before anything is played.
        Host.decoders()
        val q = openHafs(Host.main())
        page(web(q, 0)).showToast("1-7")
        press(web(q, 0))
        q.findViewById<View>(R.id.playMenuImg).performClick()
        val start = shadowOf(Host.app).peekNextStartedService()
        assertEquals(AyahAudioService::class.java.name, start.component!!.className)
        // The service is started with play, type "ayah" and rec_type 1.
        assertEquals(listOf("play", "ayah", 1), listOf(start.getStringExtra("play"), start.getStringExtra("type"), start.getIntExtra("rec_type", 0)))
        assertTrue(q.ayahAudioOption.isPlay)
        assertFalse(q.moshufMenuVisible)
        val progress = q.findViewById<ProgressBar>(R.id.playProgressBar)
        // Progress counts ayat within the sura: 7 of 7 at al-Fatiha's last ayah.
        assertEquals(listOf(7, 7), listOf(progress.progress, progress.max))
        // the recitation goes on to sura 2: the pages and the highlight follow it
        assertTrue(Host.runClock { QuranPagesActivity.mPager!!.currentItem == 1 })
        assertEquals(listOf(2, 1), user().ayah!!.let { listOf(it.suraNum, it.ayahNum) })
        assertTrue(scripts(web(q, 1)).contains("javascript:alert(hightLightColor('2-1'))"))
        // Progress starts again at 1 of 286 in sura 2.
        assertEquals(listOf(1, 286), listOf(progress.progress, progress.max))
        // the repeat count: 2, 3, endless, then once again, each sent to the service
        val sent = ArrayList<Int>()
        // The listener is registered only around the four clicks and records each loop value sent.
        val listener = object { @Subscribe fun on(e: AudioEvents) { if (e.play == "loop") sent.add(e.loop) } }
        EventBus.getDefault().register(listener)
        val loops = (1..4).map { click(q, R.id.loopLayout); text(q, R.id.loopAyahTV) }
        EventBus.getDefault().unregister(listener)
        assertEquals(listOf("2", "3", "\u221e", "1"), loops)
        assertEquals(listOf(2, 3, 4, 1), sent)
        // another reciter: the ayah again in his recitation, from its downloaded file, the next from the server
        val local = File(DownloadUtils.AYAH_STORAGE_PATH + "2107/002001.mp3")
        local.parentFile!!.mkdirs()
        // Copies the test tone in as the downloaded file for ayah 2:1.
        File("stubs/server/data/tone.mp3").copyTo(local, true)
        click(q, R.id.changeMoqrieLayout)
        val recs = dialog<DialogFragment>(q, RecDialogFragment.TAG_RECITATIONS)
        // The reciters dialog gets the same rec_type, 1.
        assertEquals(1, recs.requireArguments().getInt("rec_type"))
        val mujawwad = " - حفص عن عاصم - مجود"
        Host.runUntil { Host.texts(recs.requireView()).contains(mujawwad) }
        row(recs.requireView(), mujawwad).performClick()
        Host.runUntil(300)
        assertFalse(recs.isAdded)
        assertEquals("مجود", user().ayah!!.ayahHelper!!.recitation!!.category)
        // mp is a private field of AudioService, read by reflection from the running
        // AyahAudioService.
        val mp = AudioService::class.java.getDeclaredField("mp").apply { isAccessible = true }.get(Host.service(AyahAudioService::class.java)) as Player
        assertTrue(Host.runClock { mp.isPlaying })
        // the basmala, the ayah, the next ayah
        val uris = (0..2).map { mp.currentTimeline.getWindow(it, Timeline.Window()).mediaItem.localConfiguration!!.uri.toString() }
        val server = "http://api.recitations.example/Extra/Quran/Recitation/2107-2-1"
        // The basmala and the next ayah come from the server. The middle item is the local file,
        // because that file exists.
        assertEquals(listOf("$server/1//001001.mp3", local.path, "$server/2//002002.mp3"), uris)
        local.delete()
        // pause, then stop: the service ends
        q.findViewById<View>(R.id.playImg).performClick()
        assertFalse(q.ayahAudioOption.isPlay)
        click(q, R.id.stopPlayImg)
        // Stopping ends the service, and the page's highlight is removed.
        assertEquals(null, Host.service(AyahAudioService::class.java))
        assertTrue(scripts(web(q, 1)).last() == "javascript:alert(removeHighlight ())")
    }

    @Test
    fun switchesToNightReadingAndBack() {
        val q = openHafs(Host.main())
        click(q, R.id.thajudMenuImg)
        val night = Host.next(q) as TahajudActivity
        // The night reading opens with type 1, and the mushaf screen closes.
        assertEquals(1, night.intent.getIntExtra("type", 0))
        assertTrue(q.isFinishing)
        // the switch back shows once the lines have loaded
        Host.runUntil { night.findViewById<View>(R.id.iconIV1).isShown }
        night.findViewById<View>(R.id.iconIV1).performClick()
        // The switch back opens a new mushaf screen.
        assertTrue(Host.next(night) is QuranPagesActivity)
    }

    companion object {
        /**
         * !! fails the test if no user has been saved.
         */
        fun user() = PrefUtils.getCurrentUser(Host.app)!!

        /** The scripts the app had [web] run, in order. */
        fun scripts(web: WebView) = Shadow.extract<PageScripts>(web).run

        fun ayah(sura: Int, aya: Int) = DatabaseAccess.getInstance(Host.app, null).getAyah(sura, aya)

        /**
         * open(), read and sort, then close(); also returns the list read before closing.
         */
        fun readPages() = DatabaseAccess.getInstance(Host.app, null).run { open(); readPages.sorted().also { close() } }

        fun plan() = DatabaseAccess.getInstance(Host.app, null).run { open(); conclusionValues.firstOrNull().also { close() } }

        fun text(f: DialogFragment, id: Int) = f.requireView().findViewById<TextView>(id).text.toString()

        /**
         * Returns -1 when the list has no adapter, so that case is not mistaken for an empty list.
         */
        fun rows(f: DialogFragment, id: Int = R.id.rvList) = f.requireView().findViewById<RecyclerView>(id).adapter?.itemCount ?: -1

        /** A finger drawn right to left across the row at [position]. */
        fun swipeLeft(rv: RecyclerView, position: Int) {
            val item = rv.findViewHolderForAdapterPosition(position)!!.itemView
            val y = item.top + item.height / 2f
            val t = SystemClock.uptimeMillis()
            fun touch(action: Int, x: Float, dt: Long) = rv.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, x, y, 0))
            touch(MotionEvent.ACTION_DOWN, rv.width * 0.9f, 0)
            // Ten moves of 8% of the width each take the finger from 90% to 10%.
            for (i in 1..10) touch(MotionEvent.ACTION_MOVE, rv.width * (0.9f - i * 0.08f), i * 10L)
            touch(MotionEvent.ACTION_UP, rv.width * 0.1f, 110)
            // The clock is moved on so the swipe's animation can end.
            Host.advance(2000)
            Host.runUntil(300)
        }

        fun text(a: FragmentActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

        fun click(a: FragmentActivity, id: Int) {
            a.findViewById<View>(id).performClick()
            Host.runUntil(200)
        }

        /** Taps the first view with a click listener in the row at [position], scrolled into view. */
        fun tapItem(rv: RecyclerView, position: Int) {
            // The row must be laid out before it has a view holder, hence the scroll and the wait.
            rv.scrollToPosition(position)
            Host.runUntil(300)
            // Taps the first view in the row that has a click listener; !! fails the test when
            // there is none.
            Host.find(rv.findViewHolderForAdapterPosition(position)!!.itemView) { it.hasOnClickListeners() }!!.performClick()
            Host.runUntil(300)
        }

        /** Taps the main screen's grid item [name]. */
        fun grid(main: MainActivity, name: String) {
            val grid = main.findViewById<AdapterView<*>>(R.id.mainGrid)
            val cell = Host.find(grid) { it is TextView && it.text.toString() == name }!!
            // A grid cell has to be clicked through the AdapterView, so performItemClick gets its
            // position.
            grid.performItemClick(cell, grid.getPositionForView(cell), 0)
            Host.runUntil(300)
        }

        fun openHafs(main: MainActivity): QuranPagesActivity {
            row(main.window.decorView, "مصحف حفص").performClick()
            // Host.next returns the mushaf screen that main started.
            return (Host.next(main) as QuranPagesActivity).also { Host.runUntil(300) }
        }

        /** The web view of the pager's page [index] (0-based). */
        fun web(q: FragmentActivity, index: Int): WebView =
            q.supportFragmentManager.fragments.filterIsInstance<QuranPageFragment>()
                .first { it.requireArguments().getInt("val") == index }.requireView().findViewById(R.id.quranWebView)

        /** What the page's script calls. */
        fun page(web: WebView) = shadowOf(web).getJavascriptInterface("AndroidInterface") as WebAppInterface

        /** The page has loaded, as the web view tells its client. */
        fun loaded(web: WebView) = shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)

        /** A long press, as the web view hands it to its listener. */
        fun press(web: WebView) {
            // Calls the web view's listener directly, with no touch events.
            shadowOf(web).onLongClickListener.onLongClick(web)
            Host.runUntil(300)
        }

        /** A finger's tap: down and up, then the wait that tells it from a double tap. */
        fun tap(v: View) {
            val t = SystemClock.uptimeMillis()
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
            // 500 ms is past the double-tap wait, so the tap counts as a single one.
            Host.advance(500)
            Host.runUntil(200)
        }

        /** A finger drawn across the page to the next one, or [back] (pages run right to left). */
        fun swipe(a: FragmentActivity, back: Boolean = false) {
            val pager = a.findViewById<ViewPager>(R.id.pager)
            pager.beginFakeDrag()
            // Seven drags of 10% of the width move the page 70% of the way. A negative step moves
            // it back.
            for (i in 1..7) {
                Host.advance(15)
                pager.fakeDragBy(pager.width * if (back) -0.1f else 0.1f)
            }
            pager.endFakeDrag()
            // the frames that settle the page
            Host.advance(1000)
            // computeScroll runs the scroller's frames that settle the pager on its page.
            pager.computeScroll()
            pager.computeScroll()
            Host.runUntil(300)
        }

        /** Drags the seek bar's thumb to [fraction] of its track. */
        fun seek(a: FragmentActivity, fraction: Float) {
            val bar = a.findViewById<View>(R.id.mySeekBar)
            val t = SystemClock.uptimeMillis()
            val x = bar.width * fraction
            // Touch down at the start of the track, move to the fraction, then lift.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 5f, 0))
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, 5f, 0))
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, 5f, 0))
            Host.runUntil(300)
        }

        /**
         * Gives "" when the clipboard holds nothing.
         */
        fun clip() = (Host.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString() ?: ""

        /** The intent inside the chooser the screen opened last. */
        fun shared(a: FragmentActivity): Intent = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!

        fun <T : DialogFragment> dialog(a: FragmentActivity, tag: String): T {
            // Waits for the fragment, then lets it settle for 300 ms; the cast is unchecked.
            Host.runUntil { a.supportFragmentManager.findFragmentByTag(tag) != null }
            @Suppress("UNCHECKED_CAST")
            return (a.supportFragmentManager.findFragmentByTag(tag) as T).also { Host.runUntil(300) }
        }
    }
}

/** A web view that keeps every script the app asks it to run. */
@Implements(WebView::class)
class PageScripts : ShadowWebView() {
    /**
     * Every script the app asked to run, in order.
     */
    val run = ArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Records the script, then calls super, so the shadow's lastEvaluatedJavascript is still
        // kept.
        run.add(script)
        super.evaluateJavascript(script, callback)
    }
}
