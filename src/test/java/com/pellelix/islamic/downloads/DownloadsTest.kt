/*
 * Tests of the settings' downloads list, run under Robolectric. Each test reaches the list as a
 * user does through downloads(), or opens one category through category(), and taps a row's
 * download button. downloading() then polls until the expected files exist and DownloadService's
 * notifications have gone. After that the test calls Host.noNetwork() and opens the screen that
 * reads those files, checking that it shows text or plays sound. The backend state is shared
 * across tests, so stop() resets it after each one.
 */
package com.pellelix.islamic.downloads

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonParser
import com.pellelix.islamic.Host
import com.pellelix.islamic.Host.row
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.ResultActivity
import com.pellelix.islamic.activities.SettingActivity
import com.pellelix.islamic.activities.TafserActivity
import com.pellelix.islamic.activities.VirtueActivity
import com.pellelix.islamic.activities.media.SuraRecitationActivity
import com.pellelix.islamic.activities.media.TafserAudioActivity
import com.pellelix.islamic.activities.quran_pages.QuranPagesImgActivity
import com.pellelix.islamic.activities.quran_pages.QuranTransPagesActivity
import com.pellelix.islamic.activities.texts.AzkarActivity
import com.pellelix.islamic.activities.texts.StoryActivity
import com.pellelix.islamic.models.FileModel
import com.pellelix.islamic.models.Story
import com.pellelix.islamic.services.DownloadService
import com.pellelix.islamic.stub.BackendStub
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.MoshufUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

/**
 * The settings' downloads: drawer → settings → downloads, each category's download through
 * DownloadService, proved by the screen that reads the file with the stand-in down and no network.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class DownloadsTest {
    /**
     * Runs after every test. It stops the services Host started and takes the backend down, so a
     * download still running, or a server started by one test, cannot feed the next test.
     */
    @After
    fun stop() {
        Host.stopServices()
        Host.offline()
    }

    @Test
    fun downloadsList() {
        val s = downloads()
        // The labels come from the app's own R.array.download_values resource, so the check
        // follows that resource rather than hard-coded text.
        val labels = s.resources.getStringArray(R.array.download_values)
        assertTrue(Host.texts(s).containsAll(labels.toList()))
        // rows 3 and 8 to 11 download in place, the others open their category
        assertEquals(listOf(3, 8, 9, 10, 11), labels.indices.filter { button(s, labels[it]).visibility == View.VISIBLE })
        // A category row swaps its own list into the screen, and the header then shows the
        // category's name instead of the downloads title.
        row(s.window.decorView, "المصاحف").performClick()
        Host.runUntil(300)
        assertEquals("المصاحف", s.findViewById<TextView>(R.id.headerTxt).text.toString())
        assertTrue(Host.texts(s).containsAll(listOf("مصحف التجويد", "مصحف الشمرلي", "ترجمة إندونيسية")))
    }

    /** On a short screen the list scrolls: a row whose holder showed a category before opens nothing. */
    @Test
    @Config(qualifiers = "h400dp")
    fun aScrolledInRowOpensNoCategory() {
        // At h400dp not every row fits. Scrolling by 10000 px stops at the end of the list, so
        // holders that showed category rows are reused for the rows below.
        val s = downloads()
        s.findViewById<RecyclerView>(R.id.myRV).scrollBy(0, 10000)
        Host.runUntil(300)
        // Each of these rows downloads in place. A tap on its body must therefore leave the header
        // at the downloads title, and a reused holder that kept a category's click handler would
        // change it.
        for (label in listOf("أسباب النزول", "معاني الكلمات", "الإعراب", "الفضائل")) {
            (text(s.window.decorView, label).parent as View).performClick()
            Host.runUntil(300)
            assertEquals("التنزيلات", s.findViewById<TextView>(R.id.headerTxt).text.toString())
        }
    }

    @Test
    fun tafsirAudio() {
        val s = downloads()
        download(s, "التفسير الصوتي")
        // Files are named by sura with %03d, so 7 becomes "007.mp3". The wait ends only once all
        // 114 exist and the notifications are gone.
        val seen = downloading { (1..114).all { File(DownloadUtils.TAFSER_AUDIO_STORAGE_PATH + "%03d.mp3".format(it)).exists() } }
        // the notification counts the files
        assertTrue(seen.toString(), seen.any { Regex("التفسير الصوتي \\(\\d+/114\\)").matches(it) })
        // The network is cut only after the download, so the player can only get its track from
        // the saved files.
        Host.noNetwork()
        plays(open(TafserAudioActivity::class.java) {})
    }

    @Test
    fun referenceDatabases() {
        val s = downloads()
        for (row in listOf("أسباب النزول", "معاني الكلمات", "الإعراب", "الفضائل")) {
            // The button is checked straight after each tap, before the download has finished.
            download(s, row)
            assertEquals(View.GONE, button(s, row).visibility)
        }
        // Each category writes into its own storage directory. The wait ends only when all four
        // files are present.
        val files = listOf(DownloadUtils.NZOLSURA_STORAGE_PATH + "1.db", DownloadUtils.MAANEE_STORAGE_PATH + "2.db",
            DownloadUtils.ERAB_STORAGE_PATH + "1.db", DownloadUtils.VIRTUE_STORAGE_PATH + "1.db")
        downloading { files.all { File(it).exists() } }
        Host.noNetwork()
        // The extras choose what each screen reads, by content type and sura or ayah. Each
        // expected text is the one the served data holds for that entry.
        shows(open(ResultActivity::class.java) { putExtra("type", "meaning_textsura").putExtra("sura", 1) }, "نص تجريبي لمعاني كلمات الآية ١")
        shows(open(ResultActivity::class.java) { putExtra("type", "reason_textsura").putExtra("sura", 112) }, "نص تجريبي لسبب نزول سورة الإخلاص.")
        shows(open(VirtueActivity::class.java) { putExtra("type", 2).putExtra("sura", 1) }, "نص تجريبي لفضل سورة الفاتحة.")
        shows(open(TafserActivity::class.java) { putExtra("type", "erab_text") }, "نص تجريبي لإعراب الآية ١")
    }

    @Test
    fun suraRecitations() {
        val s = category("تلاوات السور", "محمود خليل الحصري")
        download(s, "محمود خليل الحصري")
        // All four sura files must land under the 2107 subdirectory of SURA_STORAGE_PATH.
        downloading { listOf(1, 112, 113, 114).all { File(DownloadUtils.SURA_STORAGE_PATH + "2107/%03d.mp3".format(it)).exists() } }
        Host.noNetwork()
        plays(open(SuraRecitationActivity::class.java) {})
    }

    @Test
    fun ayahRecitations() {
        val s = category("تلاوات الآيات", "محمود خليل الحصري")
        download(s, "محمود خليل الحصري")
        // A longer timeout is used for this download, which has many more files. The wait watches
        // only the last file, so the directory count below checks that none are missing.
        downloading(300000) { File(DownloadUtils.AYAH_STORAGE_PATH + "2107/114006.mp3").exists() }
        assertEquals(6236, File(DownloadUtils.AYAH_STORAGE_PATH + "2107").list()!!.size)
        Host.noNetwork()
        // Host.decoders() is called before any playback, as in plays().
        Host.decoders()
        val q = open(QuranTransPagesActivity::class.java) {}
        // The progress bar counts ayat, so a value of 2 means the player moved on by itself.
        q.findViewById<View>(R.id.playImg).performClick()
        // the player goes on from ayah 1 to ayah 2 of al-Fatiha once ayah 1's file has played
        assertTrue(Host.runClock { q.findViewById<ProgressBar>(R.id.playProgressBar).progress == 2 })
    }

    @Test
    fun mofserTafsir() {
        val s = category("التفاسير", "السعدي")
        download(s, "السعدي")
        downloading { File(DownloadUtils.TAFSER_STORAGE_PATH + "3.db").exists() }
        Host.noNetwork()
        shows(open(TafserActivity::class.java) { putExtra("type", "tafser_text") }, "نص تجريبي (السعدي): شرح الآية ١")
    }

    @Test
    fun translation() {
        val s = category("الترجمات", "English")
        download(s, "English")
        downloading { File(DownloadUtils.TRANSLATION_STORAGE_PATH + "1.db").exists() }
        Host.noNetwork()
        shows(open(QuranTransPagesActivity::class.java) {}, "In the name of Allah, the Entirely Merciful")
    }

    @Test
    fun mushafPages() {
        val s = category("المصاحف", "مصحف الشمرلي")
        download(s, "مصحف الشمرلي")
        // row 4 is the mushaf of type 6, 521 pages
        downloading(60000) { File(MoshufUtils.getStoragePath(4)).list()?.size == 521 }
        Host.noNetwork()
        val q = open(QuranPagesImgActivity::class.java) { putExtra("moshuf_type", 6) }
        // The image view only gets a drawable once a page image has been read from the downloaded
        // files.
        assertTrue(Host.runUntil { Host.find(q.window.decorView) { it.id == R.id.pageImg && (it as ImageView).drawable != null } != null })
    }

    @Test
    fun story() {
        val s = category("القصص", "قصة تجريبية ١")
        download(s, "قصة تجريبية ١")
        // its pages' files come over https
        var started: Intent? = null
        // This polls up to 500 times, 20 ms apart, idling the main looper each time until the
        // story's service start shows up. The null check turns later rounds into no-ops once an
        // intent has been seen.
        repeat(500) { if (started == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); started = shadowOf(Host.app).peekNextStartedService() } }
        // FILES_MODEL carries the FileModel list that the service fetches, one entry per file.
        assertTrue(started!!.getParcelableArrayListExtra<FileModel>(DownloadUtils.FILES_MODEL)!!.all { it.serverPath!!.startsWith("https://") })
        // Story 1's directory holds a file named "1", plus an image and a sound for each of its
        // two pages.
        val files = listOf("1", "1-1.png", "1-1.mp3", "1-2.png", "1-2.mp3").map { File(DownloadUtils.STORY_STORAGE_PATH + "1/" + it) }
        downloading { files.all { it.exists() } }
        Host.noNetwork()
        // The Story is built by hand with only the id and title, which is what the screen gets
        // through its "story" extra.
        val a = open(StoryActivity::class.java) { putExtra("story", Story().apply { id = 1; title = "قصة تجريبية ١" }) }
        shows(a, "نص تجريبي للقصة ١، الصفحة ١.")
        assertTrue(Host.runUntil { a.findViewById<ImageView>(R.id.storyIV)?.drawable != null })
        playsPages(a)
    }

    @Test
    fun azkarSounds() {
        val s = category("الأذكار", "أذكار الصباح")
        // a category with no azkar downloads nothing
        Host.offline()
        // The server data is copied to a temporary directory, so the edit below never touches
        // stubs/server/data; the copy is removed at the end.
        val data = Files.createTempDirectory("data").toFile()
        File("stubs/server/data").copyRecursively(data)
        val media = JsonParser.parseString(File(data, "media.json").readText()).asJsonObject
        // filter builds a separate list first, so removing its entries from the array does not
        // disturb the iteration. After this, no azkar in the file has categoryId 2.
        media.getAsJsonArray("azkar").run { filter { it.asJsonObject["categoryId"].asInt == 2 }.forEach { remove(it) } }
        File(data, "media.json").writeText(media.toString())
        // Host.offline() above took down the earlier server. BackendStub now serves the edited
        // copy instead.
        BackendStub.start(data.toPath())
        download(s, "أذكار المساء")
        Host.runUntil(500)
        // No DownloadService is running, so the tap on the category with no azkar started nothing.
        assertNull(Host.service(DownloadService::class.java))
        download(s, "أذكار الصباح")
        downloading { listOf("112", "113", "114").all { File(DownloadUtils.AZKAR_STORAGE_PATH + "1/$it.mp3").exists() } }
        Host.noNetwork()
        playsPages(open(AzkarActivity::class.java) { putExtra("type", 1).putExtra("name", "أذكار الصباح") })
        data.deleteRecursively()
    }

    /** A list, or a download's details, that comes once its screen is left finds no screen, and nothing breaks. */
    @Test
    fun leavingBeforeTheAnswerComes() {
        val s = downloads()
        // The loop opens each category, runs the pending transactions so its fragment is attached,
        // and leaves at once. The 500 ms wait lets the list's answer arrive after the screen is
        // gone.
        for (label in listOf("تلاوات السور", "تلاوات الآيات", "الأذكار", "التفاسير", "الترجمات", "القصص")) {
            row(s.window.decorView, label).performClick()
            s.supportFragmentManager.executePendingTransactions()
            s.onBackPressed()
            Host.runUntil(500)
        }
        // Here the list is allowed to load first. The download tap is then followed at once by
        // back, so the download's details arrive after the screen has closed.
        for ((label, item) in listOf("القصص" to "قصة تجريبية ١", "الأذكار" to "أذكار الصباح")) {
            row(s.window.decorView, label).performClick()
            assertTrue(Host.runUntil { Host.texts(s).contains(item) })
            download(s, item)
            s.onBackPressed()
            Host.runUntil(500)
        }
        // The header being back at the downloads title shows that the activity survived every late
        // answer.
        assertEquals("التنزيلات", s.findViewById<TextView>(R.id.headerTxt).text.toString())
    }

    @Test
    fun offlineTapDownloadsNothing() {
        val s = downloads()
        Host.noNetwork()
        download(s, "الفضائل")
        Host.runUntil(300)
        // The button stays visible: the tap taken offline changed nothing.
        assertEquals(View.VISIBLE, button(s, "الفضائل").visibility)
        assertNull(Host.service(DownloadService::class.java))
        // a category's list never fetched has nothing to show offline
        row(s.window.decorView, "التفاسير").performClick()
        Host.runUntil(300)
        // The services list was never loaded, so an offline tap on its category shows none of its
        // items.
        assertFalse(Host.texts(s).contains("السعدي"))
    }

    @Test
    fun failedRequestsEndTheDownload() {
        val s = downloads()
        Host.offline() // the backend is down while the device is online
        download(s, "التفسير الصوتي")
        download(s, "الفضائل")
        // both notifications showed and are gone: each download ended and the service stopped
        assertEquals(setOf("التفسير الصوتي", "الفضائل"), downloading { true })
        assertNull(Host.service(DownloadService::class.java))
        // A failed request leaves no file behind, not even a partial one.
        assertFalse(File(DownloadUtils.TAFSER_AUDIO_STORAGE_PATH + "001.mp3").exists())
        assertFalse(File(DownloadUtils.VIRTUE_STORAGE_PATH + "1.db").exists())
    }

    /** The downloads list, reached as a user does: drawer → settings → downloads. */
    private fun downloads(): SettingActivity {
        val main = Host.main()
        main.findViewById<View>(R.id.menuImg).performClick()
        Host.runUntil(300)
        // The drawer's row is found with shown = false, right after the menu tap.
        row(main.window.decorView, "الإعدادات", shown = false).performClick()
        // Host.next returns the activity that main started.
        val s = Host.next(main) as SettingActivity
        row(s.window.decorView, "التنزيلات").performClick()
        Host.runUntil(300)
        return s
    }

    /** The downloads list's row [label] opened, once its list shows [item]. */
    private fun category(label: String, item: String): SettingActivity {
        val s = downloads()
        row(s.window.decorView, label).performClick()
        // The category's list comes from the backend, so the test waits until the expected item is
        // shown.
        assertTrue(Host.runUntil { Host.texts(s).contains(item) })
        return s
    }

    /** The download button of the row showing [title]. */
    private fun button(a: Activity, title: String): View =
        (text(a.window.decorView, title).parent as View).findViewById(R.id.downloadLyt)

    /**
     * This is the row's download button tap, the same one button() checks for visibility.
     */
    private fun download(a: Activity, title: String) = button(a, title).performClick()

    /**
     * Runs until [done] and the download notifications are gone (the service has stopped),
     * returning the texts they showed meanwhile, on channels that show them.
     */
    private fun downloading(timeoutMs: Long = 30000, done: () -> Boolean): Set<String> {
        // Every notification is read through NotificationManager's shadow, whatever posted it.
        val nm = Host.app.getSystemService(NotificationManager::class.java)
        val seen = HashSet<String>()
        // If reading the notifications throws, the result is listOf(null). That list is not empty,
        // so the wait cannot end while reading fails, and filterNotNull drops the null.
        val all = { runCatching { shadowOf(nm).allNotifications.toList() }.getOrDefault(listOf(null)) }
        assertTrue(Host.runUntil(timeoutMs) {
            all().filterNotNull().forEach { n ->
                assertTrue(nm.getNotificationChannel(n.channelId).importance > NotificationManager.IMPORTANCE_NONE)
                n.extras.getCharSequence(Notification.EXTRA_TEXT)?.let { seen.add(it.toString()) }
            }
            // Both conditions are needed. done() alone can hold before the service has finished,
            // and an empty list alone can hold before it has started.
            done() && all().isEmpty()
        })
        return seen
    }

    /**
     * This finds the first TextView whose text matches exactly; !! fails the test when there is
     * none.
     */
    private fun text(root: View, text: String): View = Host.find(root) { it is TextView && it.text.toString() == text }!!

    /**
     * The intent targets cls, and the extras lambda runs on it; Host.launch(...).get() returns the
     * started activity.
     */
    private fun <T : Activity> open(cls: Class<T>, extras: Intent.() -> Unit): T = Host.launch(cls, Intent(Host.app, cls).apply(extras)).get()

    private fun shows(a: Activity, text: String) =
        assertTrue("${a.javaClass.simpleName}: ${Host.texts(a)}", Host.runUntil(5000) { Host.texts(a).any { it.contains(text) } })

    /** The player plays its first track: the screen shows the track's length (the tone lasts 1.5 s). */
    private fun plays(a: Activity) {
        Host.decoders()
        // textEnd1 is filled only once the track's length is known, before any playback.
        assertTrue(Host.runUntil { !a.findViewById<TextView>(R.id.textEnd1).text.isNullOrEmpty() })
        a.findViewById<View>(R.id.iconIV3).performClick()
        // Host.runClock drives the clock until the time display reaches one second of the track.
        assertTrue(Host.runClock { a.findViewById<TextView>(R.id.curTime).text.toString() == "00:01" })
    }

    /** The page's sound plays: when it ends the pages go on to the next one. */
    private fun playsPages(a: Activity) {
        Host.decoders()
        val pager = a.findViewById<ViewPager>(R.id.pager)
        // The pager must have at least two pages, otherwise there is nothing to move on to.
        assertTrue(Host.runUntil { pager.adapter?.count ?: 0 > 1 })
        a.findViewById<View>(R.id.iconIV1).performClick()
        // Page 1 becomes current only when the first page's sound has ended.
        assertTrue(Host.runClock { pager.currentItem == 1 })
    }
}
