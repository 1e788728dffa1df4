/*
 * Robolectric tests that go from the main screen's grid into the word meanings, reasons of
 * revelation and virtues screens through the Steps helpers, and check the texts the user would
 * see. Each test begins with Steps.main(), which deletes the user storage folder, so files left by
 * Steps.downloaded in one test never reach the next. Host.offline() runs after every test. Within
 * a test, files are placed and Host.noNetwork() is called before the search or sura pick that
 * should read them, so the steps that follow show the downloaded text and the earlier ones show
 * the online text.
 */
package com.pellelix.islamic.texts

import android.content.ClipboardManager
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.pellelix.islamic.Host
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.MainActivity
import com.pellelix.islamic.activities.ResultActivity
import com.pellelix.islamic.activities.VirtueActivity
import com.pellelix.islamic.fragments.dialog.QuranListDialogFragment
import com.pellelix.islamic.fragments.dialog.SearchOptionFragment
import com.pellelix.islamic.fragments.dialog.VirtueOptionFragment
import com.pellelix.islamic.stub.BackendStub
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

/** Meanings of words (grid 16), reasons of revelation (grid 13) and virtues (grid 14). */
@RunWith(RobolectricTestRunner::class)
class ReadingTest {
    @After
    fun stop() = Host.offline()

    /** The grid item [title]'s search options, then its button [button]. */
    private fun option(main: MainActivity, title: String, button: Int): SearchOptionFragment {
        // tapItem finds the shown TextView by its exact text and clicks it through its nearest
        // AdapterView ancestor, then lets the looper run for 200 ms so the options dialog is open
        // before it is looked up.
        tapItem(root(main), title)
        // The dialog is returned after its button is clicked, so callers can still inspect it, as
        // the reasons test does with startBtn.
        return dialog(main, SearchOptionFragment::class.java).also { click(root(it), button) }
    }

    /** Picks the sura [name] from the index open on [a]. */
    private fun pickSura(a: androidx.fragment.app.FragmentActivity, name: String) {
        // The index may be open on MainActivity or on a ResultActivity, after its search field was
        // clicked, so it is looked up on whichever activity is passed.
        val index = dialog(a, QuranListDialogFragment::class.java)
        root(index).findViewById<EditText>(R.id.searchET).setText(name)
        // Typing filters the index, and the 300 ms wait lets that happen before tap searches it;
        // tap prefers a row whose whole text is the name and only then one that contains it.
        Host.runUntil(300)
        tap(root(index), name)
    }

    /**
     * Returns a View visibility constant, compared below with View.GONE or View.VISIBLE.
     */
    private fun noResult(r: ResultActivity) = r.findViewById<View>(R.id.noResultLayout).visibility

    @Test
    fun meaningsOfAWordAcrossTheQuran() {
        val main = Steps.main()
        option(main, "معاني الكلمات", R.id.startBtn)
        val r = Host.next(main) as ResultActivity
        // The header joins two string resources with " - ", so a change to either resource or to
        // the separator fails this check.
        assertEquals(s("meaning") + " - " + s("ayah_search"), r.findViewById<TextView>(R.id.headerTV).text.toString())
        search(root(r), R.id.searchET, "الحمد")
        shows(root(r), "لمعاني كلمات الآية ٢ من سورة الفاتحة")
        assertEquals(View.GONE, noResult(r))
        // a blank search asks for nothing: the results stay
        search(root(r), R.id.searchET, "  ")
        Host.runUntil(300)
        // Exactly one meaning row after the blank query means the earlier results were neither
        // cleared nor loaded a second time.
        assertEquals(1, count(root(r), "لمعاني كلمات"))

        search(root(r), R.id.searchET, "زخرف")
        // The predicate form of runUntil returns whether the condition came true, so the assertion
        // fails if the no-result layout never appears.
        assertTrue(Host.runUntil { noResult(r) == View.VISIBLE })
        assertEquals(0, count(root(r), "لمعاني كلمات"))
        search(root(r), R.id.searchET, "الحمد")
        shows(root(r), "لمعاني كلمات الآية ٢ من سورة الفاتحة")
        assertEquals(View.GONE, noResult(r))

        downloaded("maanee", "2.db", DownloadUtils.MAANEE_STORAGE_PATH)
        Host.noNetwork()
        search(root(r), R.id.searchET, "المستقيم")
        shows(root(r), "لمعاني كلمات الآية ٦ من سورة الفاتحة")
        // No row for ayah 2 means the offline search replaced the earlier online results instead
        // of adding to them.
        assertEquals(0, count(root(r), "الآية ٢ من"))
    }

    @Test
    fun meaningsOfASuraOnlineThenDownloaded() {
        val main = Steps.main()
        // the stand-in's ayat four times over: al-Fatiha's 28 meanings come in two pages of 20
        val data = Files.createTempDirectory("data").toFile()
        File("stubs/server/data").copyRecursively(data, true)
        val quran = JsonParser.parseString(File(data, "quran.json").readText()).asJsonObject
        // The second deepCopy copies the array after it has already doubled, so one set of ayat
        // becomes two and then four.
        quran.getAsJsonArray("ayat").run { addAll(deepCopy()); addAll(deepCopy()) }
        File(data, "quran.json").writeText(quran.toString())
        Host.offline()
        // BackendStub is started on the temporary folder, so the enlarged quran.json is served in
        // place of the files under stubs/server/data.
        BackendStub.start(data.toPath())
        option(main, "معاني الكلمات", R.id.startBtn2)
        pickSura(main, "الفاتحة")
        val r = Host.next(main) as ResultActivity
        // count reads every RecyclerView row through its adapter, not only the rows on screen, so
        // 28 means both pages have arrived.
        assertTrue(Host.runUntil { count(root(r), "من سورة الفاتحة.") == 28 })
        assertEquals("الفاتحة", r.findViewById<EditText>(R.id.searchET).text.toString())
        // another sura picked here starts again from its first page
        click(root(r), R.id.searchET)
        pickSura(r, "الإخلاص")
        assertTrue(Host.runUntil { count(root(r), "من سورة الإخلاص.") == 16 })
        // No al-Fatiha row alongside the 16 al-Ikhlas rows shows that the list was replaced and
        // not appended to.
        assertEquals(0, count(root(r), "سورة الفاتحة."))
        // The temporary copy is removed once the online steps no longer need it.
        data.deleteRecursively()

        downloaded("maanee", "2.db", DownloadUtils.MAANEE_STORAGE_PATH)
        Host.noNetwork()
        click(root(r), R.id.searchET)
        pickSura(r, "الناس")
        shows(root(r), "لمعاني كلمات الآية ٦ من سورة الناس")
        assertEquals(6, count(root(r), "لمعاني كلمات"))
    }

    @Test
    fun reasonsOfRevelationOfTheSurasThatHaveThem() {
        val main = Steps.main()
        val options = option(main, "أسباب النزول", R.id.startBtn2)
        // For this grid item the whole-Quran start button is hidden, so only the pick-a-sura path
        // is offered.
        assertEquals(View.GONE, root(options).findViewById<View>(R.id.startBtn).visibility)
        val index = dialog(main, QuranListDialogFragment::class.java)
        // Online, the index lists only the suras the server returns, 3 here. It loads later, so
        // the test waits for the count.
        assertTrue(Host.runUntil { root(index).findViewById<RecyclerView>(R.id.suraRV).adapter?.itemCount == 3 })
        pickSura(main, "الإخلاص")
        val r = Host.next(main) as ResultActivity
        shows(root(r), "نص تجريبي لسبب نزول سورة الإخلاص.")
        assertEquals(s("sura__"), r.findViewById<TextView>(R.id.keyTypeTV).text.toString())
        assertEquals("الإخلاص", r.findViewById<TextView>(R.id.wordTV).text.toString())
    }

    @Test
    fun downloadedReasonsWithoutTheNetwork() {
        val main = Steps.main()
        downloaded("nzolsura", "1.db", DownloadUtils.NZOLSURA_STORAGE_PATH)
        Host.noNetwork()
        option(main, "أسباب النزول", R.id.startBtn2)
        val index = dialog(main, QuranListDialogFragment::class.java)
        // With the file downloaded and no network, the index is already filled with all 114 suras,
        // so this is read without waiting.
        assertEquals(114, root(index).findViewById<RecyclerView>(R.id.suraRV).adapter!!.itemCount)
        // a sura the file holds no reasons for shows none
        pickSura(main, "الفاتحة")
        val r = Host.next(main) as ResultActivity
        // Nothing is expected to appear, so the test waits a fixed 500 ms and then asserts that no
        // reason text shows.
        Host.runUntil(500)
        assertEquals(0, count(root(r), "نص تجريبي"))

        click(root(r), R.id.searchET)
        pickSura(r, "الناس")
        shows(root(r), "نص تجريبي لسبب نزول سورة الناس.")
    }

    /**
     * Opens the virtues grid item, taps the tile by text in its option dialog, and returns the
     * VirtueActivity that this starts.
     */
    private fun virtue(main: MainActivity, tile: String): VirtueActivity {
        tapItem(root(main), "الفضائل")
        tap(root(dialog(main, VirtueOptionFragment::class.java)), tile)
        return Host.next(main) as VirtueActivity
    }

    private fun content(v: VirtueActivity) = v.findViewById<TextView>(R.id.contentTV)

    @Test
    fun virtuesWithFontSizeCopyAndShare() {
        val main = Steps.main()
        val v = virtue(main, "فضل القرآن")
        shows(root(v), "نص تجريبي: فضل القرآن.")
        assertEquals("فضل القرآن", v.findViewById<TextView>(R.id.headerTxt).text.toString())

        click(root(v), R.id.iconIV1)
        // The font size asserted below is 20 sp, converted to pixels with the same display metrics
        // so that it can be compared with textSize.
        click(root(v), R.id.increaseFontIV)
        val sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, v.resources.displayMetrics)
        assertEquals(sp, content(v).textSize, 0.01f)

        click(root(v), R.id.iconIV2)
        val clip = v.getSystemService(ClipboardManager::class.java).primaryClip!!
        // The copy icon must put the content's text, unchanged, as the first item of the
        // clipboard's primary clip.
        assertEquals(content(v).text.toString(), clip.getItemAt(0).text.toString())
        assertEquals(s("copy_done"), ShadowToast.getTextOfLatestToast())
        click(root(v), R.id.iconIV3)
        // Steps.shared reads EXTRA_TEXT from the intent wrapped inside the chooser that the share
        // icon started.
        assertEquals(content(v).text.toString(), Steps.shared(v))
        // Finishing this screen lets the next virtue() call tap the grid on the main screen again.
        v.finish()

        shows(root(virtue(main, "فضل الحفظ")), "نص تجريبي: فضل الحفظ.")
        tapItem(root(main), "الفضائل")
        tap(root(dialog(main, VirtueOptionFragment::class.java)), "فضائل السور")
        pickSura(main, "البقرة")
        // The sura virtues screen is read without a cast; only its text is checked.
        shows(root(Host.next(main)!!), "نص تجريبي لفضل سورة البقرة.")
    }

    @Test
    fun downloadedVirtuesWithoutTheNetwork() {
        val main = Steps.main()
        Host.noNetwork()
        val general = virtue(main, "فضل القرآن")
        Host.runUntil(500)
        // With no network and no file, the general virtue text stays empty and the progress view
        // is hidden, not left spinning.
        assertEquals("", content(general).text.toString())
        assertEquals(View.GONE, general.findViewById<View>(R.id.progress).visibility)

        // The virtues file is placed only after the general virtue has failed, so the sura virtues
        // below read it.
        downloaded("Virtue", "1.db", DownloadUtils.VIRTUE_STORAGE_PATH)
        tapItem(root(main), "الفضائل")
        tap(root(dialog(main, VirtueOptionFragment::class.java)), "فضائل السور")
        pickSura(main, "الإخلاص")
        shows(root(Host.next(main)!!), "نص تجريبي لفضل سورة الإخلاص.")
        // a sura the file holds nothing for leaves the text empty
        tapItem(root(main), "الفضائل")
        tap(root(dialog(main, VirtueOptionFragment::class.java)), "فضائل السور")
        pickSura(main, "آل عمران")
        val none = Host.next(main) as VirtueActivity
        Host.runUntil(500)
        assertEquals("", content(none).text.toString())
    }
}
