/*
 * Drives the repeat (memorisation) screen and the reciter and teacher pickers under Robolectric,
 * with sound going through the HostAudioTrack shadow. A test opens RepeatActivity from grid item
 * 17 or by launching it, then sets the range, counts and wait through choose, which opens the
 * setting's list dialog and taps a row. It starts RepeatAudioService with the play icon and steps
 * the app's clock with Host.runClock until a check holds. It then compares the player's current
 * URI and period index, the saved user's repeat position and the screen's texts. Each test starts
 * with an empty user storage folder, and services are stopped afterwards.
 */
package com.pellelix.islamic.audio

import android.os.SystemClock
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pellelix.islamic.Host
import com.pellelix.islamic.HostAudioTrack
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.media.RepeatActivity
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.audio.AudioTest.Companion.HUSARY
import com.pellelix.islamic.audio.AudioTest.Companion.RECITATION
import com.pellelix.islamic.audio.AudioTest.Companion.click
import com.pellelix.islamic.audio.AudioTest.Companion.dialog
import com.pellelix.islamic.audio.AudioTest.Companion.drag
import com.pellelix.islamic.audio.AudioTest.Companion.grid
import com.pellelix.islamic.audio.AudioTest.Companion.player
import com.pellelix.islamic.Host.row
import com.pellelix.islamic.audio.AudioTest.Companion.text
import com.pellelix.islamic.audio.AudioTest.Companion.type
import com.pellelix.islamic.audio.AudioTest.Companion.uri
import com.pellelix.islamic.audio.AudioTest.Companion.user
import com.pellelix.islamic.models.Language
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.events.MediaEvent
import com.pellelix.islamic.services.audios.RepeatAudioService
import com.pellelix.islamic.utils.DownloadUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The repeat (memorisation) player and the choice of the ayah reciter. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostAudioTrack::class])
class RepeatTest {
    @Before
    fun device() {
        Host.decoders()
        // Ayah files saved by an earlier test are removed, so they do not carry over into this
        // test's playback.
        File(DownloadUtils.USER_STORAGE_PATH).deleteRecursively()
    }

    @After
    fun stop() {
        Host.stopServices()
        Host.offline()
    }

    @Test
    fun repeatsEachAyahAndTheList() {
        // Grid item 17 starts the repeat screen; the cast fails the test if it starts anything
        // else.
        val r = grid(Host.main(), 17) as RepeatActivity
        val settings = listOf(R.id.startSuraTV, R.id.startAyahTV, R.id.endSuraTV, R.id.endAyahTV, R.id.textEnd2, R.id.textEnd4, R.id.textEnd3, R.id.textEnd1)
        // Defaults: the whole of Al-Fatiha (ayat 1 to 7), both repeat counts at 1, a three-second
        // wait and the saved reciter's name.
        assertEquals(listOf("الفاتحة", "1", "الفاتحة", "7", "1", "1", "٣ ثوان", HUSARY), settings.map { text(r, it) })
        // The end is cut to ayah 2 and both counts are set to two, so the list is two ayat, each
        // played twice, and the list is played twice.
        choose(r, R.id.endAyahLayout, "آية  2")
        choose(r, R.id.chooseLayout2, "مرتان")
        choose(r, R.id.chooseLayout4, "مرتان")
        assertEquals(listOf("الفاتحة", "1", "الفاتحة", "2", "2", "2", "٣ ثوان", HUSARY), settings.map { text(r, it) })

        click(r, R.id.iconIV3)
        // The play icon hides while the list plays and comes back when it ends.
        assertEquals(View.GONE, r.findViewById<View>(R.id.iconIV3).visibility)
        val player = player(Host.service(RepeatAudioService::class.java)!!)
        // each ayah as it plays, the app's time from the end of one ayah to the next one queued,
        // and the place the screen shows and the one saved
        val played = ArrayList<String>()
        val gaps = ArrayList<Long>()
        // Clock time of the last tick on which the player was playing; a gap is measured from it
        // to the moment the next ayah is queued.
        var lastPlaying = 0L
        var queued = uri(player)
        // Stays null until the third distinct entry is played, then holds the saved position, the
        // seek bar's progress and the timer label at that moment.
        var second: List<Any>? = null
        Host.runClock {
            // The service stops itself after the last pass, which ends the loop.
            if (Host.service(RepeatAudioService::class.java) == null) return@runClock true
            if (player.isPlaying) {
                lastPlaying = SystemClock.uptimeMillis()
                // An ayah repeated twice is one timeline of two periods, so its plays show as, for
                // example, "1/001001.mp3 0" and then "1/001001.mp3 1".
                val now = "${uri(player).removePrefix("$RECITATION/")} ${player.currentPeriodIndex}"
                // Consecutive ticks on the same ayah and period add only one entry.
                if (played.lastOrNull() != now) played.add(now)
                // The third entry is the first play of ayah 2 in the first pass, so the expected
                // values are position 1, bar progress 1 and the label for sura Al-Fatiha, ayah 2.
                if (played.size == 3 && second == null) second = listOf(user().repeat!!.position, r.findViewById<com.warkiz.widget.IndicatorSeekBar>(R.id.seekDefault).progress, text(r, R.id.startTimer))
            }
            // A new URI in a non-empty timeline means the next ayah is queued. With ayat 1, 2 and
            // two passes there are three switches: 1 to 2 (gap of 3000 ms or more), 2 back to 1
            // for the new pass (no wait) and 1 to 2 again (3000 ms or more).
            if (!player.currentTimeline.isEmpty && uri(player) != queued) { queued = uri(player); gaps.add(SystemClock.uptimeMillis() - lastPlaying) }
            false
        }
        val pass = listOf("1/001001.mp3 0", "1/001001.mp3 1", "1/001002.mp3 0", "1/001002.mp3 1")
        assertEquals(pass + pass, played)
        // the bar and its label follow the playing ayah
        assertEquals(listOf(1, 1, "الفاتحة / 2"), second)
        // three seconds of waiting between the ayat, none before the list's next pass
        assertEquals("$gaps", listOf(true, false, true), gaps.map { it >= 3000 })
        // Each gap must be within 100 ms of a multiple of 3000 ms, so the wait is not stretched
        // and the gap with no wait is under 100 ms.
        assertTrue("$gaps", gaps.all { it % 3000 < 100 })
        // at the end the player stops and the list starts again at its first ayah
        assertEquals(0, user().repeat!!.position)
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.iconIV3).visibility)
    }

    @Test
    fun nextPreviousSeekAndRange() {
        val r = grid(Host.main(), 17) as RepeatActivity
        // a range across suras takes each sura's ayat from the database
        choose(r, R.id.startSuraLayout, "الناس")
        assertEquals(listOf("الناس", "1", "الناس", "1"), listOf(R.id.startSuraTV, R.id.startAyahTV, R.id.endSuraTV, R.id.endAyahTV).map { text(r, it) })
        // The range runs from Al-Falaq ayah 4 to An-Nas ayah 2, giving positions 0 to 3: 113:4,
        // 113:5, 114:1 and 114:2.
        choose(r, R.id.startSuraLayout, "الفلق")
        choose(r, R.id.startAyahLayout, "آية  4")
        choose(r, R.id.endAyahLayout, "آية  2")
        choose(r, R.id.chooseLayout3, "بدون انتظار")
        click(r, R.id.iconIV3)
        val player = player(Host.service(RepeatAudioService::class.java)!!)
        assertTrue(Host.runClock { player.isPlaying })
        assertEquals("$RECITATION/113/113004.mp3", uri(player))
        // next, previous and the seek name the reciter, as play does
        val names = ArrayList<String?>()
        // Collects the reciter name carried by each next, previous and seek event while the
        // listener is registered.
        val listener = object { @Subscribe fun on(e: MediaEvent) { if (e.action in listOf("next", "previous", "seek_to")) names.add(e.name) } }
        EventBus.getDefault().register(listener)
        // Next moves from position 0 to 1 (113005); previous at 338 moves back to 0.
        click(r, R.id.iconIV1)
        assertTrue(Host.runClock { player.isPlaying && uri(player).endsWith("113005.mp3") })
        assertEquals(1, user().repeat!!.position)
        click(r, R.id.iconIV4)
        assertTrue(Host.runClock { player.isPlaying && uri(player).endsWith("113004.mp3") })
        assertEquals(0, user().repeat!!.position)
        // Dragging the bar to its end jumps to the last position, 3, which is 114002.
        drag(r.findViewById(R.id.seekDefault), 1f)
        assertTrue(Host.runClock { player.isPlaying && uri(player).endsWith("114002.mp3") })
        assertEquals(3, user().repeat!!.position)
        EventBus.getDefault().unregister(listener)
        assertEquals(listOf(HUSARY, HUSARY, HUSARY), names)
        // stop
        click(r, R.id.iconIV2)
        assertNull(Host.service(RepeatAudioService::class.java))
        assertEquals(0, r.findViewById<com.warkiz.widget.IndicatorSeekBar>(R.id.seekDefault).progress)
    }

    @Test
    fun endsAtTheStartWhileTheScreenIsAway() {
        Host.main()
        val c = Host.launch(RepeatActivity::class.java)
        choose(c.get(), R.id.endAyahLayout, "آية  2")
        // With no wait between ayat, the two-ayah list reaches its end quickly.
        choose(c.get(), R.id.chooseLayout3, "بدون انتظار")
        click(c.get(), R.id.iconIV3)
        // the user leaves the screen while the list plays to its end
        c.pause().stop()
        assertTrue(Host.runClock { Host.service(RepeatAudioService::class.java) == null })
        c.destroy()
        // The position saved at the end is the start of the list, so a new screen plays from ayah
        // 1 (368).
        assertEquals(0, user().repeat!!.position)
        val again = Host.launch(RepeatActivity::class.java).get()
        click(again, R.id.iconIV3)
        val player = player(Host.service(RepeatAudioService::class.java)!!)
        assertTrue(Host.runClock { player.isPlaying })
        assertEquals("$RECITATION/1/001001.mp3", uri(player))
    }

    @Test
    fun chooseTheAyahReciter() {
        val r = grid(Host.main(), 17) as RepeatActivity
        click(r, R.id.chooseLayout1)
        val list = dialog(r, "RecDialogFragment")
        val rv = list.findViewById<RecyclerView>(R.id.rv)
        // The reciter list loads asynchronously; the assertions need its first rows.
        Host.runUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        Host.runUntil(300)
        // Rows beginning with " - " are the saved reciter's three recitations.
        assertEquals(listOf(" - حفص عن عاصم - مرتل", " - حفص عن عاصم - مجود", " - حفص عن عاصم - معلم"), Host.texts(rv).filter { it.startsWith(" - ") })
        // the saved reciter is marked
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), marks(rv))
        // A search that matches nothing empties the adapter; the reciter's name brings back all
        // three rows.
        type(list.findViewById(R.id.searchET), "xyz")
        assertEquals(0, rv.adapter!!.itemCount)
        type(list.findViewById(R.id.searchET), "الحصري")
        assertEquals(3, rv.adapter!!.itemCount)
        // Tapping the second recitation closes the dialog and saves its category id, 2. The label
        // still shows the same reciter's name.
        row(list, " - حفص عن عاصم - مجود").performClick()
        Host.runUntil(300)
        assertTrue(r.supportFragmentManager.findFragmentByTag("RecDialogFragment") == null)
        assertEquals(2, user().ayah!!.ayahHelper!!.recitation!!.categoryId)
        assertEquals(HUSARY, text(r, R.id.textEnd1))
        // the repeat player plays the chosen recitation
        click(r, R.id.iconIV3)
        val player = player(Host.service(RepeatAudioService::class.java)!!)
        assertTrue(Host.runClock { player.isPlaying })
        // The queued URI carries the chosen recitation's path.
        assertEquals("http://api.recitations.example/Extra/Quran/Recitation/2107-2-1/1/001001.mp3", uri(player))
    }

    /** With an app language chosen, the reciters are shown and found by their names in it. */
    @Test
    fun findsTheReciterByTheNameShownInTheAppLanguage() {
        val main = Host.main()
        // The language is saved before the screen opens, so the dialog reads it when it builds its
        // rows.
        PrefUtils.setCurrentUser(user().apply { appLanguage = Language(1, "English", "") }, Host.app)
        val r = grid(main, 17) as RepeatActivity
        click(r, R.id.chooseLayout1)
        val list = dialog(r, "RecDialogFragment")
        val rv = list.findViewById<RecyclerView>(R.id.rv)
        Host.runUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        Host.runUntil(300)
        assertTrue("Mahmoud Khalil Al-Husary" in Host.texts(rv))
        type(list.findViewById(R.id.searchET), "husary")
        assertEquals(3, rv.adapter!!.itemCount)
    }

    @Test
    fun reciterListOffline() {
        val r = grid(Host.main(), 17) as RepeatActivity
        // Opens the reciter dialog and waits for rows. When no list can be had, the wait runs out
        // with the adapter still unset.
        fun open(): RecyclerView {
            click(r, R.id.chooseLayout1)
            val rv = dialog(r, "RecDialogFragment").findViewById<RecyclerView>(R.id.rv)
            Host.runUntil(2000) { (rv.adapter?.itemCount ?: 0) > 0 }
            return rv
        }
        fun close() = dialog(r, "RecDialogFragment").findViewById<View>(R.id.closeimg).performClick().also { Host.runUntil(300) }
        assertEquals(3, open().adapter!!.itemCount)
        close()
        // offline the list saved by the last visit is shown; with none saved the list stays empty
        Host.noNetwork()
        assertEquals(3, open().adapter!!.itemCount)
        close()
        File(DownloadUtils.AYAH_STORAGE_PATH, "data_list").delete()
        val rv = open()
        assertNull(rv.adapter)
        // With no list, the progress view is hidden and not left spinning.
        assertEquals(View.GONE, dialog(r, "RecDialogFragment").findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun chooseTheTeacher() {
        val main = Host.main()
        // Grid item 11 opens the teacher dialog; its start button opens a dialog of the teachers'
        // recitations.
        main.findViewById<android.widget.AdapterView<*>>(R.id.mainGrid).let { it.performItemClick(it, 11, 11) }
        dialog(main, "TeacherDialogFragment").findViewById<View>(R.id.startBtn).performClick()
        val teachers = ShadowDialog.getLatestDialog().window!!.decorView
        Host.runUntil { Host.texts(teachers).contains(HUSARY) }
        // only the teachers' recitations (category 3)
        assertEquals(1, teachers.findViewById<RecyclerView>(R.id.recitationsRV).adapter!!.itemCount)
        row(teachers, HUSARY).performClick()
        Host.runUntil(300)
        // The chosen recitation is saved as the teacher recitation, separate from the ayah
        // recitation.
        assertEquals(3, user().ayah!!.ayahHelper!!.recitationTeacher!!.categoryId)
        val pages = shadowOf(main).nextStartedActivity
        assertEquals(QuranPagesActivity::class.java.name, pages.component!!.className)
        // The mushaf screen is started with play on and the teacher's recitation type; the moshuf
        // type is compared to its fixed value.
        assertEquals(listOf(true, 3, 5), listOf(pages.getBooleanExtra("play", false), pages.getIntExtra("rec_type", 0), pages.getIntExtra("moshuf_type", 0)))
    }

    /**
     * Only rows that are laid out are read, in the order they are shown.
     */
    private fun marks(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<View>(R.id.correctImg).visibility }

    /** Opens the setting behind [layout] and taps the choice [choice] in its list. */
    private fun choose(r: androidx.fragment.app.FragmentActivity, layout: Int, choice: String) {
        click(r, layout)
        // Sura settings open the sura list, which is filtered by typing the name before its row in
        // suraRV is tapped. Other settings open a list of choices, where the row is tapped
        // directly.
        val suras = layout == R.id.startSuraLayout || layout == R.id.endSuraLayout
        val list = dialog(r, if (suras) "QuranListDialogFragment" else "TextChoicesFragment")
        if (suras) type(list.findViewById(R.id.searchET), choice)
        row(if (suras) list.findViewById(R.id.suraRV) else list, choice).performClick()
        // Lets the dialog close and the screen show the new choice before the next step.
        Host.runUntil(300)
    }
}
