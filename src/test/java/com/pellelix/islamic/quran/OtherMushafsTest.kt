/*
 * Robolectric tests drive the app from the main screen into the image-mushaf carousel and the
 * translation pager, then check page headers, images, verse rows, selection, copying, the sura
 * index and search, including runs after Host.offline() and runs that read files placed in
 * download storage. The companion helpers open a reader by tapping the main list or the languages
 * dialog, then find page fragments by their "val" argument. Tests that write files add them to
 * `files` so that stop() deletes them. stop() also clears the static pagers, so each test starts
 * without the previous test's state.
 */
package com.pellelix.islamic.quran

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.pellelix.islamic.Host
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.MainActivity
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.activities.quran_pages.QuranPagesImgActivity
import com.pellelix.islamic.activities.quran_pages.QuranTransPagesActivity
import com.pellelix.islamic.fragments.MoshufPageImageFragment
import com.pellelix.islamic.fragments.QuranTranslationFragment
import com.pellelix.islamic.fragments.dialog.LanguagesFragment
import com.pellelix.islamic.fragments.dialog.QuranListDialogFragment
import com.pellelix.islamic.fragments.dialog.SearchDialogFragment
import com.pellelix.islamic.quran.MushafTest.Companion.click
import com.pellelix.islamic.quran.MushafTest.Companion.clip
import com.pellelix.islamic.quran.MushafTest.Companion.dialog
import com.pellelix.islamic.quran.MushafTest.Companion.grid
import com.pellelix.islamic.Host.row
import com.pellelix.islamic.quran.MushafTest.Companion.rows
import com.pellelix.islamic.quran.MushafTest.Companion.swipe
import com.pellelix.islamic.quran.MushafTest.Companion.tapItem
import com.pellelix.islamic.quran.MushafTest.Companion.text
import com.pellelix.islamic.quran.MushafTest.Companion.user
import com.pellelix.islamic.stub.BackendStub
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.Tools
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The image mushafs (other riwayat, translated mushafs) and the translation reading. */
@RunWith(RobolectricTestRunner::class)
class OtherMushafsTest {
    /**
     * Files and directories written during a test; stop() deletes each one recursively so a page
     * or database left in storage cannot change what a later test loads.
     */
    private val files = ArrayList<File>()

    @After
    fun stop() {
        Host.offline()
        files.forEach { it.deleteRecursively() }
        // mPager is static on both activity classes; without clearing it, a later test's mPager!!
        // could read a pager left from an activity that has already finished.
        QuranPagesActivity.mPager = null
        QuranTransPagesActivity.mPager = null
    }

    @Test
    fun readsAnImageMushaf() {
        val main = Host.main()
        val images = openCarousel(main, "رواية ورش")
        // Picking the Warsh entry opens the carousel with moshufType 2.
        assertEquals(2, images.moshufType)
        var page = image(images, 0)
        // The wait ends once the page image has a drawable; the spinner must already be hidden by
        // then.
        assertTrue(Host.runUntil { page.findViewById<ImageView>(R.id.pageImg).drawable != null })
        assertEquals(View.GONE, page.findViewById<View>(R.id.progressView).visibility)
        // the first two pages have no header; page 3 has it, from pages_.csv
        assertEquals("", text(page, R.id.juzaTV))
        swipe(images)
        swipe(images)
        // Fragment indexes are zero-based, so after two swipes index 2 shows page ٣, the first
        // page with a header.
        page = image(images, 2)
        assertEquals(listOf("الجزء ١", "سورة البقرة", "٣", "الحزب ١"),
            listOf(R.id.juzaTV, R.id.suraTV, R.id.pageNumTV, R.id.hizbTV).map { text(page, it) })
        // Swiping also moves the user's current ayah to page 3.
        assertEquals(3, user().ayah!!.pageNum)
        // a downloaded page is read from storage, without the server
        Host.offline()
        // The file goes where page 5 of this mushaf is read from storage, so index 4 must show it
        // even though Host is offline.
        val local = File(DownloadUtils.MOSHUF_STORAGE_PATH + "warsh1260/page005.png").also { files.add(it) }
        local.parentFile!!.mkdirs()
        File("stubs/server/data/placeholder.png").copyTo(local, true)
        swipe(images)
        swipe(images)
        page = image(images, 4)
        assertTrue(Host.runUntil { page.findViewById<ImageView>(R.id.pageImg).drawable != null })
        // neither downloaded nor served: no image, and the spinner stops
        page = image(images, 5)
        // A fixed 3000 ms wait gives the failed load time to end before the empty image is
        // checked.
        Host.runUntil(3000)
        assertNull(page.findViewById<ImageView>(R.id.pageImg).drawable)
        assertEquals(View.GONE, page.findViewById<View>(R.id.progressView).visibility)
    }

    @Test
    fun translatedMushafsHaveNoPageTools() {
        val images = openCarousel(Host.main(), "ترجمة أردية")
        assertEquals(10, images.moshufType)
        // For type 10 the pager has 1757 pages.
        assertEquals(1757, QuranPagesActivity.mPager!!.adapter!!.count)
        assertTrue(Host.runUntil { image(images, 0).findViewById<ImageView>(R.id.pageImg).drawable != null })
        // For this type, the page counter, bookmark, index and sura-name header are all hidden.
        for (id in listOf(R.id.pagerLayout, R.id.markIV, R.id.showQuranListLayout, R.id.headerSuraNameTV))
            assertEquals(View.GONE, images.findViewById<View>(id).visibility)
        assertEquals("", text(image(images, 0), R.id.juzaTV))
    }

    @Test
    fun readsATranslation() {
        val main = Host.main()
        val t = openTranslation(main, "Français")
        // Choosing Français stores language id 2, which is also the name of the database file
        // copied below.
        assertEquals(2, user().ayah!!.ayahHelper!!.language!!.id)
        var list = verses(t, 0)
        // The first page holds 7 rows; the extra 300 ms lets the list lay out so that
        // findViewHolderForAdapterPosition returns holders.
        assertTrue(Host.runUntil { list.adapter?.itemCount == 7 })
        Host.runUntil(300)
        var first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Au nom d'Allah, le Tout Miséricordieux, le Très Miséricordieux (1)", text(first, R.id.ayahTransTV))
        assertEquals("{ Al-Fatihah }", text(first, R.id.suraTV))
        assertTrue(text(first, R.id.ayahTV).startsWith(MushafTest.ayah(1, 1).text!!))
        // the Arabic line off and on
        click(t, R.id.TransMenuImg)
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ayahTV).visibility)
        click(t, R.id.TransMenuImg)
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ayahTV).visibility)

        // a long press selects the verse: highlighted, saved, and copied with its translation
        val third = list.findViewHolderForAdapterPosition(2)!!.itemView
        // Row index 2 is verse 3, which the long press sets as the user's current ayah.
        third.findViewById<View>(R.id.transLayout).performLongClick()
        Host.runUntil(300)
        assertTrue(t.moshufMenuVisible)
        assertEquals(3, user().ayah!!.ayahNum)
        assertEquals(t.resources.getColor(R.color.bookmark_highlight), (third.findViewById<View>(R.id.secondTransLayout).background as ColorDrawable).color)
        click(t, R.id.copyImg)
        click(t, R.id.copyAyahLayout)
        // The copied text is the Arabic verse with its number in parentheses, then the translation
        // and then the sura name, each on its own line.
        assertEquals(MushafTest.ayah(1, 3).text + " (3)\nLe Tout Miséricordieux, le Très Miséricordieux (3)\nسورة الفاتحة", clip())

        // a downloaded translation is read from storage, without the server
        Host.offline()
        val db = File(DownloadUtils.TRANSLATION_STORAGE_PATH + "2.db").also { files.add(it) }
        db.parentFile!!.mkdirs()
        File("stubs/server/data/DownloadData/tarajem/2.db").copyTo(db, true)
        // With Host offline, page index 1 can only come from the copied 2.db, which gives 5 rows.
        swipe(t)
        list = verses(t, 1)
        assertTrue(Host.runUntil { list.adapter?.itemCount == 5 })
        Host.runUntil(300)
        first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(text(first, R.id.ayahTransTV), text(first, R.id.ayahTransTV).endsWith(" (1)"))
        // neither downloaded nor served: an empty page, the spinner stopped (page 4, made after the next swipe)
        db.delete()
        swipe(t)
        Host.runUntil(2000)
        // With no data loaded, the page's list never gets an adapter.
        assertNull(verses(t, 3).adapter)
        assertEquals(View.GONE, page(t, 3).findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun searchesATranslation() {
        val t = openTranslation(Host.main(), "English")
        // the index, in English names
        click(t, R.id.showQuranListLayout)
        // Typing "kahf" in the index narrows the sura list to one row, and tapping it moves the
        // pager to item 292.
        val index = dialog<DialogFragment>(t, QuranListDialogFragment.TAG_QURAN_LIST)
        index.requireView().findViewById<EditText>(R.id.searchET).setText("kahf")
        Host.runUntil { rows(index, R.id.suraRV) == 1 }
        tapItem(index.requireView().findViewById(R.id.suraRV), 0)
        assertEquals(292, QuranTransPagesActivity.mPager!!.currentItem)

        val search = t.findViewById<EditText>(R.id.searchET)
        // An empty query only shows a toast and opens no dialog.
        search.setText("")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("Enter search text", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())

        search.setText("mankind")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        var found = dialog<DialogFragment>(t, SearchDialogFragment.TAG_SEARCH)
        Host.runUntil { rows(found, R.id.ayahRV) > 0 }
        val count = rows(found, R.id.ayahRV)
        // The details line is the hit count in Arabic digits, then " - " and the quoted query with
        // a trailing space.
        assertEquals(Tools.converNumToArabic("$count", false) + " - \"mankind\" ", text(found, R.id.detailsTV))
        assertTrue(text(found, R.id.ayahTranslationTV).contains("mankind"))
        tapItem(found.requireView().findViewById(R.id.ayahRV), 0)
        assertEquals(114, user().ayah!!.suraNum)
        // The first hit is in sura 114 at pager item 603, and exactly one row on that page is
        // highlighted.
        assertEquals(603, QuranTransPagesActivity.mPager!!.currentItem)
        val list = verses(t, 603)
        assertTrue(Host.runUntil { list.adapter?.itemCount ?: 0 > 0 })
        Host.runUntil(300)
        val selected = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it) }
            .filter { (it?.itemView?.findViewById<View>(R.id.secondTransLayout)?.background as? ColorDrawable)?.color == t.resources.getColor(R.color.bookmark_highlight) }
        assertEquals(1, selected.size)

        // more hits than a page of 30 (the stand-in's ayat twice over): the next page comes at the list's end
        Host.offline()
        // The server data is copied to a temporary directory, and the ayat array gets a copy of
        // itself appended, doubling every hit; BackendStub is then started on that copy.
        val data = Files.createTempDirectory("data").toFile().also { files.add(it) }
        File("stubs/server/data").copyRecursively(data, true)
        val quran = JsonParser.parseString(File(data, "quran.json").readText()).asJsonObject
        quran.getAsJsonArray("ayat").run { addAll(deepCopy()) }
        File(data, "quran.json").writeText(quran.toString())
        BackendStub.start(data.toPath())
        search.setText("the")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        found = dialog(t, SearchDialogFragment.TAG_SEARCH)
        Host.runUntil { rows(found, R.id.ayahRV) > 0 }
        // The first page holds 30 of the 48 hits; scrolling to position 29, the last loaded row,
        // must load the remaining 18.
        assertEquals(30, rows(found, R.id.ayahRV))
        assertEquals(Tools.converNumToArabic("48", false) + " - \"the\" ", text(found, R.id.detailsTV))
        found.requireView().findViewById<RecyclerView>(R.id.ayahRV).scrollToPosition(29)
        assertTrue(Host.runUntil { rows(found, R.id.ayahRV) == 48 })
        found.dismiss()

        // the server down: the search ends, and its spinner with it
        Host.offline()
        search.setText("mercy")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        found = dialog(t, SearchDialogFragment.TAG_SEARCH)
        // With the server down, the test only waits for the spinner to be hidden.
        assertTrue(Host.runUntil { found.requireView().findViewById<View>(R.id.progress).visibility == View.GONE })
        found.dismiss()

        // in Arabic letters, from a downloaded translation
        Host.offline()
        // Translation 1.db is placed in storage so that the Arabic query is answered from the
        // file.
        val db = File(DownloadUtils.TRANSLATION_STORAGE_PATH + "1.db").also { files.add(it) }
        db.parentFile!!.mkdirs()
        File("stubs/server/data/DownloadData/tarajem/1.db").copyTo(db, true)
        search.setText("الفلق")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        found = dialog(t, SearchDialogFragment.TAG_SEARCH)
        Host.runUntil { rows(found, R.id.ayahRV) > 0 }
        // For this query the details line has its parts the other way round: the quoted query
        // first, then the count.
        assertEquals(" \"الفلق\" - " + Tools.converNumToArabic("${rows(found, R.id.ayahRV)}", false), text(found, R.id.detailsTV))
        assertEquals("سورة الفلق", text(found, R.id.suraTV))
    }

    companion object {
        /**
         * Reads the text of the TextView with the given id inside v.
         */
        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

        /**
         * Scrolls to the name's index in moshuf_names so its row is bound before row() looks for
         * it, then returns the activity that the click starts.
         */
        fun openCarousel(main: MainActivity, name: String): QuranPagesImgActivity {
            val list = main.findViewById<RecyclerView>(R.id.moshufList)
            list.scrollToPosition(main.resources.getStringArray(R.array.moshuf_names).indexOf(name))
            Host.runUntil(300)
            row(list, name).performClick()
            return (Host.next(main) as QuranPagesImgActivity).also { Host.runUntil(300) }
        }

        /**
         * Opens the languages dialog from the main grid and waits until its texts include the
         * language before clicking that row.
         */
        fun openTranslation(main: MainActivity, language: String): QuranTransPagesActivity {
            grid(main, "الترجمات")
            val languages = dialog<DialogFragment>(main, LanguagesFragment.TAG_LANGUAGES)
            Host.runUntil { Host.texts(languages.requireView()).contains(language) }
            row(languages.requireView(), language).performClick()
            return (Host.next(main) as QuranTransPagesActivity).also { Host.runUntil(300) }
        }

        /**
         * Returns the view of the image fragment whose "val" argument equals index; first() throws
         * if that page has not been created yet.
         */
        fun image(a: QuranPagesImgActivity, index: Int): View =
            a.supportFragmentManager.fragments.filterIsInstance<MoshufPageImageFragment>()
                .first { it.requireArguments().getInt("val") == index }.requireView()

        /**
         * Same lookup as image(), for translation page fragments.
         */
        fun page(t: QuranTransPagesActivity, index: Int): View =
            t.supportFragmentManager.fragments.filterIsInstance<QuranTranslationFragment>()
                .first { it.requireArguments().getInt("val") == index }.requireView()

        /**
         * The verse list of the translation page at the given index.
         */
        fun verses(t: QuranTransPagesActivity, index: Int): RecyclerView = page(t, index).findViewById(R.id.transRV)
    }
}
