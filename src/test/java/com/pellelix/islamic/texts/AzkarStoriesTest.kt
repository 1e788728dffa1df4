/*
 * Drives the azkar and Quran-story screens the way a user does, from the main menu through their
 * pick dialogs, and checks what they show, count, share, play and keep for offline use. Each test
 * opens screens through the private helpers, which tap a menu entry, answer the dialog it shows
 * and return the activity that tap started. Audio is never really played: startedAudio takes the
 * start request off the host's queue, and audioRuns then makes the service look running so that
 * later taps post MediaEvents, which the Events subscriber records. The events subscriber is
 * registered only inside audioRuns, and stop unregisters it after every test together with the
 * services and the network the host started.
 */
package com.pellelix.islamic.texts

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.os.Vibrator
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import at.grabner.circleprogress.CircleProgressView
import com.duolingo.open.rtlviewpager.RtlViewPager
import com.pellelix.islamic.Host
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.MainActivity
import com.pellelix.islamic.activities.texts.AzkarActivity
import com.pellelix.islamic.activities.texts.StoryActivity
import com.pellelix.islamic.events.MediaEvent
import com.pellelix.islamic.fragments.AzkarFragment
import com.pellelix.islamic.fragments.dialog.AzkarOptionFragment
import com.pellelix.islamic.fragments.dialog.GridFragment
import com.pellelix.islamic.fragments.dialog.TestFragment
import com.pellelix.islamic.fragments.dialog.TextChoicesFragment
import com.pellelix.islamic.models.Language
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.services.audios.NormalAudioService
import com.pellelix.islamic.texts.Steps.click
import com.pellelix.islamic.texts.Steps.dialog
import com.pellelix.islamic.texts.Steps.root
import com.pellelix.islamic.texts.Steps.s
import com.pellelix.islamic.texts.Steps.shows
import com.pellelix.islamic.texts.Steps.tap
import com.pellelix.islamic.texts.Steps.tapItem
import com.pellelix.islamic.utils.DownloadUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Azkar (grid 1) with the category pick-list, and Quran stories (grid 8). */
@RunWith(RobolectricTestRunner::class)
class AzkarStoriesTest {
    @After
    fun stop() {
        // Runs after every test, including those that never called audioRuns, so the subscriber
        // may not be registered here.
        EventBus.getDefault().unregister(events)
        Host.stopServices()
        Host.offline()
    }

    /** What the app posts to its running audio service. */
    class Events {
        /**
         * Holds one "action position" string for each MediaEvent, in the order they were posted,
         * for example "pause 1".
         */
        val got = ArrayList<String>()

        @Subscribe
        fun on(e: MediaEvent) {
            got.add("${e.action} ${e.position}")
        }
    }

    /**
     * One instance per test, because JUnit builds a new test object for each test method.
     */
    private val events = Events()

    /**
     * Taps the menu entry, then the category tile in the option dialog, and returns the activity
     * that the tap started from main.
     */
    private fun azkar(main: MainActivity, tile: String): AzkarActivity {
        tapItem(root(main), "الأذكار")
        tap(root(dialog(main, AzkarOptionFragment::class.java)), tile)
        return Host.next(main) as AzkarActivity
    }

    private fun pager(a: android.app.Activity) = a.findViewById<RtlViewPager>(R.id.pager)

    /** The zikr the pager shows. */
    private fun page(a: AzkarActivity): View = a.supportFragmentManager.fragments.filterIsInstance<AzkarFragment>()
        .first { it.requireArguments().getInt("val") == pager(a).currentItem }.requireView()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** The audio service the app asked to start, taken from the queue so that it isn't run here. */
    private fun startedAudio(): Intent {
        // Reading nextStartedService removes the request from the host's queue, so a test can call
        // this only once for each start.
        val intent = shadowOf(Host.app).nextStartedService!!
        assertEquals(NormalAudioService::class.java.name, intent.component!!.className)
        assertEquals("play", intent.getStringExtra("play"))
        return intent
    }

    /** The host reports the audio service as running, as Android does once it is started (it isn't run here). */
    private fun audioRuns() {
        // Only the component is filled in, which is the part the app's running-service check is
        // expected to compare.
        val info = ActivityManager.RunningServiceInfo().apply { service = ComponentName(Host.app, NormalAudioService::class.java) }
        shadowOf(Host.app.getSystemService(ActivityManager::class.java)).setServices(listOf(info))
        // Registered only after the first start, so the events before this point are not recorded.
        EventBus.getDefault().register(events)
    }

    @Test
    fun azkarWithCounterFontSizeAndShare() {
        val a = azkar(Steps.main(), "أذكار الصباح")
        assertEquals("أذكار الصباح", text(root(a), R.id.headerSuraNameTV))
        shows(root(a), "الإخلاص (112:1-4)")
        // The first zikr of this category is counted three times, and the count is shown with
        // Arabic-Indic digits.
        assertEquals(" (مرات) ٣", text(page(a), R.id.countTV))
        assertEquals(View.GONE, page(a).findViewById<View>(R.id.titleTransTV).visibility)

        // Opens the counter, whose maximum is the current zikr's count (3).
        click(root(a), R.id.iconIV2)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.countLayout).visibility)
        val circle = a.findViewById<CircleProgressView>(R.id.circleView)
        assertEquals(3f, circle.maxValue)
        // Four taps on a counter of 3 stop at 3; reaching the maximum vibrates once for 200 ms.
        repeat(4) { circle.performClick() }
        assertEquals(3f, circle.value)
        assertEquals(200L, shadowOf(a.getSystemService(Vibrator::class.java)).milliseconds)
        // 300 ms later the pager moves on to the next zikr (item 1), and the counter starts again
        // from 0.
        Host.advance(300)
        assertEquals(1, pager(a).currentItem)
        assertEquals(0f, circle.value)
        assertEquals("الفلق (113:1-5)", text(page(a), R.id.detailsTV))

        click(root(a), R.id.iconIV3)
        // One step up from the default gives the zikr title a size of 18sp, compared in pixels.
        click(root(a), R.id.increaseFontIV)
        val sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f, a.resources.displayMetrics)
        assertEquals(sp, page(a).findViewById<TextView>(R.id.titleTV).textSize, 0.01f)

        click(root(a), R.id.iconIV4)
        // The shared text is the current zikr's title.
        assertEquals(text(page(a), R.id.titleTV), Steps.shared(a))
    }

    @Test
    fun theCounterStopsOnTheLastZikr() {
        val main = Steps.main()
        val a = azkar(main, "أذكار النوم")
        shows(root(a), "الإخلاص (112:1-4)")
        // Jumps straight to item 2, the last of this category's three azkar.
        pager(a).currentItem = 2
        Host.runUntil(200)
        val circle = a.findViewById<CircleProgressView>(R.id.circleView)
        // Filling the last counter does not move the pager, and the counter stays full instead of
        // resetting.
        repeat(3) { circle.performClick() }
        Host.advance(300)
        assertEquals(2, pager(a).currentItem)
        assertEquals(3f, circle.value)
        // a category whose kept list is empty has no zikr to count
        a.finish()
        // Overwrites the kept list of the category in folder "3", which this category plays from
        // (see the storage path checked in categoriesFromTheStandInOpenAzkarAndReloadInPlace).
        File(DownloadUtils.AZKAR_STORAGE_PATH + "3", "data_list").apply { parentFile!!.mkdirs() }.writeText("[]")
        val empty = azkar(main, "أذكار النوم")
        click(root(empty), R.id.iconIV2)
        empty.findViewById<CircleProgressView>(R.id.circleView).performClick()
        // A tap with nothing to count leaves the value at 0 and does not fail.
        assertEquals(0f, empty.findViewById<CircleProgressView>(R.id.circleView).value)
    }

    @Test
    fun azkarAudioPlaysAndPausesThroughTheService() {
        val a = azkar(Steps.main(), "أذكار المساء")
        shows(root(a), "الإخلاص (112:1-4)")
        a.findViewById<View>(R.id.iconIV1).performClick()
        // The first play has no running service yet, so the app asks Android to start one.
        val intent = startedAudio()
        assertEquals("azkar", intent.getStringExtra("type"))
        val media = intent.getParcelableExtra<MediaEvent>("media")!!
        // The media names this category's folder ("2") and one track per zikr, starting at the
        // zikr shown.
        assertEquals(DownloadUtils.AZKAR_STORAGE_PATH + "2", media.storagePath)
        assertEquals(listOf("112.mp3", "113.mp3", "114.mp3"), media.tracks)
        assertEquals(0, media.position)

        // no turn of the main thread from here on, so that the host's list of running services stays
        audioRuns()
        // With the service seen as running, moving the pager posts "position 1" instead of
        // starting the service again, and the next two taps toggle pause and play on that
        // position.
        pager(a).currentItem = 1
        a.findViewById<View>(R.id.iconIV1).performClick()
        a.findViewById<View>(R.id.iconIV1).performClick()
        assertEquals(listOf("position 1", "pause 1", "play 1"), events.got)
    }

    @Test
    fun categoriesFromTheStandInOpenAzkarAndReloadInPlace() {
        val main = Steps.main()
        tapItem(root(main), "الأذكار")
        tap(root(dialog(main, AzkarOptionFragment::class.java)), "أذكار متنوعة")
        val choices = dialog(main, TextChoicesFragment::class.java)
        // The dialog's header is the "azkar" string resource.
        assertEquals(s("azkar"), text(root(choices), R.id.headerTxt))
        shows(root(choices), "الرقية")
        tap(root(choices), "الرقية")
        // The category picked in the list opens its own AzkarActivity.
        val a = Host.next(main) as AzkarActivity
        assertEquals("الرقية", text(root(a), R.id.headerSuraNameTV))
        // The list arrives later, so the test waits until all 4 azkar are loaded.
        assertTrue(Host.runUntil { a.azkars?.size == 4 })
        assertEquals("الإخلاص (112:1-4)", text(page(a), R.id.detailsTV))

        click(root(a), R.id.showQuranListLayout)
        tap(root(dialog(a, TextChoicesFragment::class.java)), "أذكار النوم")
        assertEquals("أذكار النوم", text(root(a), R.id.headerSuraNameTV))
        assertTrue(Host.runUntil { a.azkars?.size == 3 })
        assertNull(shadowOf(a).nextStartedActivity)
        a.findViewById<View>(R.id.iconIV1).performClick()
        // Playing afterwards uses the folder of the category that was picked last.
        assertEquals(DownloadUtils.AZKAR_STORAGE_PATH + "3", startedAudio().getParcelableExtra<MediaEvent>("media")!!.storagePath)
    }

    @Test
    fun translationOfTheAppLanguageAndTheListKeptOffline() {
        val main = Steps.main()
        val user = PrefUtils.getCurrentUser(Host.app)!!
        // The app language is saved before the screen opens, so the zikr shows its English
        // translation and the count in English form.
        user.appLanguage = Language(1, "English", "images/Flags/gb.png")
        PrefUtils.setCurrentUser(user, Host.app)
        val a = azkar(main, "أذكار المساء")
        shows(root(a), "Say,")
        assertEquals("3 (Repeat) ", text(page(a), R.id.countEnTV))
        a.finish()

        // The evening list was kept when it was opened online, so it still shows offline.
        Host.noNetwork()
        shows(root(azkar(main, "أذكار المساء")), "Say,")
        // The sleep category was never opened online, so after 300 ms it has no pager adapter and
        // shows the menu layout.
        val none = azkar(main, "أذكار النوم")
        Host.runUntil(300)
        assertNull(pager(none).adapter)
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.menuImgLayout).visibility)
    }

    /**
     * Opens the stories grid, waits for the title to show, taps it and returns the StoryActivity
     * that was started.
     */
    private fun story(main: MainActivity, title: String): StoryActivity {
        tapItem(root(main), "قصص القرآن")
        val grid = dialog(main, GridFragment::class.java)
        shows(root(grid), title)
        tapItem(root(grid), title)
        return Host.next(main) as StoryActivity
    }

    @Test
    fun storyPagesToItsQuiz() {
        val st = story(Steps.main(), "قصة تجريبية ١")
        shows(root(st), "نص تجريبي للقصة ١، الصفحة ١.")
        // The counter shows the page and the page total as two digits each; on the first page the
        // previous button is hidden.
        assertEquals("01/02", text(root(st), R.id.curPageTV))
        assertEquals(View.GONE, st.findViewById<View>(R.id.prevTV).visibility)
        assertTrue(Host.runUntil { st.findViewById<android.widget.ImageView>(R.id.storyIV).drawable != null })

        click(root(st), R.id.nextTV)
        assertEquals(1, pager(st).currentItem)
        assertEquals("02/02", text(root(st), R.id.curPageTV))
        // The shared text is the text of the page being shown.
        click(root(st), R.id.iconIV4)
        assertEquals("نص تجريبي للقصة ١، الصفحة ٢.", Steps.shared(st)!!.trim())
        click(root(st), R.id.iconIV3)
        click(root(st), R.id.increaseFontIV)
        val sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f, st.resources.displayMetrics)
        // Every attached page is checked, not only the current one, so pages that were already
        // built also get the new 18sp size.
        val shown = st.supportFragmentManager.fragments.mapNotNull { it.view?.findViewById<TextView>(R.id.storyTV) }
        assertTrue(shown.isNotEmpty() && shown.all { it.textSize == sp })

        click(root(st), R.id.prevTV)
        assertEquals("01/02", text(root(st), R.id.curPageTV))
        // The audio holds one track for each page of the story, in the story's own folder.
        st.findViewById<View>(R.id.iconIV1).performClick()
        val media = startedAudio().getParcelableExtra<MediaEvent>("media")!!
        assertEquals(listOf("1-1.mp3", "1-2.mp3"), media.tracks)
        assertEquals(DownloadUtils.STORY_STORAGE_PATH + "1", media.storagePath)

        // The first tap moves to the last page, and the second, with no page after it, opens the
        // story's quiz dialog for object 1.
        click(root(st), R.id.nextTV)
        click(root(st), R.id.nextTV)
        val quiz = dialog(st, TestFragment::class.java).requireArguments()
        assertEquals("story", quiz.getString("type"))
        assertEquals(1, quiz.getInt("objectId"))
    }

    @Test
    fun storyKeptInItsDownloadFolderReadsOffline() {
        val main = Steps.main()
        // Creating the folder before opening lets the story be kept there, as the file "1".
        val folder = File(DownloadUtils.STORY_STORAGE_PATH + "1")
        folder.mkdirs()
        val first = story(main, "قصة تجريبية ١")
        // Saving happens after the screen opens, so the test waits for the file.
        assertTrue(Host.runUntil { File(folder, "1").exists() })
        first.finish()

        Host.noNetwork()
        shows(root(story(main, "قصة تجريبية ١")), "نص تجريبي للقصة ١، الصفحة ١.")
        val other = story(main, "قصة تجريبية ٢")
        // The second story was never kept, so offline it has no pages after 300 ms.
        Host.runUntil(300)
        assertNull(other.storyPages)
        // a kept copy without its pages opens no pages
        File(folder, "1").writeText("{}")
        assertNull(story(main, "قصة تجريبية ١").storyPages)
    }
}
