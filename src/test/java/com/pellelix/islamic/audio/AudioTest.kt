/*
 * Drives the app's audio features through their real screens and services under Robolectric: sura
 * recitations by reciter, tafsir audio, sheikh and kids clips, clip video, and the ayah recitation
 * service. Each test opens the main screen through Host, taps a grid item and works the controls
 * with the click and dialog helpers. It then inspects the player the started service holds (its
 * timeline, current index and media URIs), along with notification text and the saved user. The
 * helpers share one pattern: act on a view, then let Host.runUntil or Host.runClock advance time
 * so loading and playback settle before the next assertion. Before each test the user storage
 * folder is deleted; after each, the services are stopped and Host.offline is called.
 */
package com.pellelix.islamic.audio

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ui.PlayerView
import com.pellelix.islamic.Host
import com.pellelix.islamic.Host.row
import com.pellelix.islamic.HostAudioTrack
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.ClipsActivity
import com.pellelix.islamic.activities.MainActivity
import com.pellelix.islamic.activities.media.Mp3ClipActivity
import com.pellelix.islamic.activities.media.SuraRecitationActivity
import com.pellelix.islamic.activities.media.TafserAudioActivity
import com.pellelix.islamic.activities.media.VideoActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.events.AudioEvents
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.services.AudioService
import com.pellelix.islamic.services.audios.AyahAudioService
import com.pellelix.islamic.services.audios.NormalAudioService
import com.pellelix.islamic.services.audios.RepeatAudioService
import com.pellelix.islamic.utils.DownloadUtils
import com.xw.repo.BubbleSeekBar
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Sura recitations, tafsir audio, clips and their video, and the ayah recitation service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostAudioTrack::class])
class AudioTest {
    /**
     * Deleting USER_STORAGE_PATH before each test removes saved lists and downloaded files. This
     * way a test that expects data_list to be written, or a sura to stream rather than play from
     * disk, does not see files left by an earlier test.
     */
    @Before
    fun device() {
        Host.decoders()
        // a new device: nothing saved or downloaded yet
        File(DownloadUtils.USER_STORAGE_PATH).deleteRecursively()
    }

    /**
     * Services started by one test are stopped here so they do not carry into the next.
     */
    @After
    fun stop() {
        Host.stopServices()
        Host.offline()
    }

    @Test
    fun surasByReciter() {
        // Main-grid item 0 opens the sura recitation screen. The reciter name in textEnd1 appears
        // only once the reciter list has loaded, so the test waits for it before checking the
        // default first sura.
        val screen = grid(Host.main(), 0) as SuraRecitationActivity
        Host.runUntil { text(screen, R.id.textEnd1) == HUSARY }
        assertEquals("الفاتحة", text(screen, R.id.textEnd2))
        // Loading the list online also writes data_list under SURA_STORAGE_PATH, the same file the
        // offline test writes by hand.
        assertTrue(File(DownloadUtils.SURA_STORAGE_PATH, "data_list").exists())

        click(screen, R.id.chooseLayout1)
        val reciters = dialog(screen, "Mp3QuranListFragment")
        assertTrue(Host.texts(reciters).containsAll(listOf(HUSARY, "- حفص عن عاصم")))
        row(reciters, HUSARY).performClick()
        click(screen, R.id.chooseLayout2)
        val suras = dialog(screen, "QuranListDialogFragment")
        // The sura dialog's texts are filtered to the names in SURAS, and the four that remain
        // must come in this order, with البقرة absent.
        assertEquals(listOf("الفاتحة", "الإخلاص", "الفلق", "الناس"), Host.texts(suras).filter { it in SURAS })
        row(suras, "الإخلاص").performClick()
        // The 300 ms lets the dialog's choice reach the screen before textEnd2 is read.
        Host.runUntil(300)
        assertEquals("الإخلاص", text(screen, R.id.textEnd2))

        click(screen, R.id.iconIV3)
        // Play starts NormalAudioService; player() then reads its player by reflection on
        // AudioService's private field mp, so renaming that field breaks every test here.
        val service = Host.service(NormalAudioService::class.java)!!
        val player = player(service)
        assertTrue(Host.runClock { player.isPlaying })
        // The stream URL is the reciter's server followed by the sura number, 112 here.
        assertEquals("http://api.recitations.example/Extra/Quran/Sura/2107/112.mp3", uri(player))
        // mediaRun in the saved user names the feature now playing, sura_audio here; after stop it
        // holds the string null.
        assertEquals("sura_audio", user().mediaRun)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("سورة الإخلاص", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(HUSARY, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // the service's progress moves the seek bar and the time
        val bar = screen.findViewById<BubbleSeekBar>(R.id.mySeekBar)
        // runClock advances time until its condition holds, so by the time progress is above zero
        // the current time already reads 00:01.
        assertTrue(Host.runClock { bar.progress > 0 })
        assertEquals("00:01", text(screen, R.id.curTime))

        click(screen, R.id.iconIV3)
        // A second tap on the same button pauses: the player is neither playing nor set to resume
        // when ready.
        assertTrue(Host.runClock { !player.isPlaying && !player.playWhenReady })
        click(screen, R.id.iconIV1)
        assertEquals("الفلق", text(screen, R.id.textEnd2))
        // With الإخلاص at index 1, iconIV1 moves to index 2 (الفلق) and iconIV4 back to index 1.
        // The label and the player index change together.
        assertEquals(2, player.currentPeriodIndex)
        click(screen, R.id.iconIV4)
        assertEquals("الإخلاص", text(screen, R.id.textEnd2))
        assertEquals(1, player.currentPeriodIndex)
        // A drag to half the bar's width seeks the player; after one second of clock the position
        // must be between 700 and 900 ms.
        drag(bar, 0.5f)
        Host.runClock(1000) { false }
        assertTrue(player.currentPosition in 700L..900L)

        click(screen, R.id.iconIV2)
        // iconIV2 stops playback: the service is gone, mediaRun is reset and the start timer shows
        // 00:00.
        assertNull(Host.service(NormalAudioService::class.java))
        assertEquals("null", user().mediaRun)
        assertEquals("00:00", text(screen, R.id.startTimer))
    }

    @Test
    fun surasOfflineAndDownloaded() {
        val main = Host.main()
        // offline with no saved list: no reciter, and play tells of the error
        Host.noNetwork()
        var screen = grid(main, 0) as BaseActivity
        assertEquals("", text(screen, R.id.textEnd1))
        click(screen, R.id.iconIV3)
        assertNull(Host.service(NormalAudioService::class.java))
        assertTrue(Host.texts(screen.popup!!.window!!.decorView).contains("حدث خطأ في الخادم، حاول لاحقا"))
        screen.finish()
        // the list saved by an earlier visit is used offline, and a downloaded sura plays from its file
        File(DownloadUtils.SURA_STORAGE_PATH).mkdirs()
        File(DownloadUtils.SURA_STORAGE_PATH, "data_list").writeText(
            """{"reciters":[{"id":"2107","name":"$HUSARY","rewaya":"حفص عن عاصم","Server":"http://api.recitations.example/Extra/Quran/Sura/2107","suras":"1"}]}""")
        // A downloaded sura lives at SURA_STORAGE_PATH/<reciter id>/<three-digit sura>.mp3, here
        // 2107/001.mp3 for sura 1. With it present, the player's URI is that file path instead of
        // a server URL.
        val file = File(DownloadUtils.SURA_STORAGE_PATH, "2107/001.mp3")
        file.parentFile!!.mkdirs()
        File("stubs/server/data/tone.mp3").copyTo(file)
        screen = grid(main, 0) as BaseActivity
        assertEquals(HUSARY, text(screen, R.id.textEnd1))
        click(screen, R.id.iconIV3)
        val player = player(Host.service(NormalAudioService::class.java)!!)
        // The failure message carries playbackState and playerError to show why playback did not
        // start.
        assertTrue("${player.playbackState} ${player.playerError}", Host.runClock { player.isPlaying })
        assertEquals(file.path, uri(player))
        // opened again with another reciter listed first, it shows the reciter and the sura playing
        screen.finish()
        File(DownloadUtils.SURA_STORAGE_PATH, "data_list").writeText(
            """{"reciters":[{"id":"1","name":"قارئ آخر","rewaya":"حفص عن عاصم","Server":"http://api.recitations.example/Extra/Quran/Sura/1","suras":"112"},""" +
            """{"id":"2107","name":"$HUSARY","rewaya":"حفص عن عاصم","Server":"http://api.recitations.example/Extra/Quran/Sura/2107","suras":"1"}]}""")
        screen = grid(main, 0) as BaseActivity
        assertTrue(Host.runClock { text(screen, R.id.textEnd1) == HUSARY })
        assertEquals("الفاتحة", text(screen, R.id.textEnd2))
    }

    @Test
    fun tafsirAudio() {
        // Item 12 opens the tafsir audio screen, which has a fixed tafsir name in textEnd1 and
        // hides the reciter chooser.
        val screen = grid(Host.main(), 12) as TafserAudioActivity
        assertEquals("تفسير السعدي", text(screen, R.id.textEnd1))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.chooseLayout1).visibility)
        click(screen, R.id.chooseLayout2)
        val suras = dialog(screen, "QuranListDialogFragment")
        // Here the sura dialog lists all 114 suras rather than a reciter's subset.
        assertEquals(114, suras.findViewById<RecyclerView>(R.id.suraRV).adapter!!.itemCount)
        row(suras, "البقرة").performClick()
        Host.runUntil(300)
        assertEquals("البقرة", text(screen, R.id.textEnd2))
        click(screen, R.id.iconIV3)
        val service = Host.service(NormalAudioService::class.java)!!
        val player = player(service)
        assertTrue(Host.runClock { player.isPlaying })
        // The player holds one window per sura, 114 in all, and the URL for sura 2 ends in the
        // zero-padded 002.mp3.
        assertEquals(114, player.currentTimeline.windowCount)
        assertEquals("http://api.audio-library.example/Extra/Quran/Tafser/Audio/3/002.mp3", uri(player))
        assertEquals("سورة البقرة", shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(Host.runClock { screen.findViewById<BubbleSeekBar>(R.id.mySeekBar).progress > 0 })
    }

    @Test
    fun sheikhClips() {
        val main = Host.main()
        // sheikh() opens main-grid item 4's clips grid and then the named sheikh's clip list.
        val clips = sheikh(main, 4, "شيخ تجريبي ١")
        val list = clips.findViewById<RecyclerView>(R.id.audioRV)
        assertEquals(listOf("مقطع صوتي تجريبي ١", "مقطع صوتي تجريبي ٢"), Host.texts(list).filter { it.startsWith("مقطع") })
        // Both clips start with their newTV badge showing. Tapping listen on the second row hides
        // its badge and records clip id 2 as listened in the database, read back through
        // getListenedRecitation(1).
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), badges(list))
        Host.find(list.getChildAt(1)) { it.id == R.id.listenLayout }!!.performClick()
        Host.runUntil(300)
        assertEquals(listOf(View.VISIBLE, View.GONE), badges(list))
        assertEquals(listOf(2), DatabaseAccess.getInstance(Host.app, null).getListenedRecitation(1))
        // Tapping listen also starts Mp3ClipActivity, where the sheikh section is shown. Play
        // there gives a two-window list whose current item is the tapped clip.
        val clip = Host.next(clips) as Mp3ClipActivity
        assertEquals(View.VISIBLE, clip.findViewById<View>(R.id.sheikhLayout).visibility)
        click(clip, R.id.iconIV3)
        val player = player(Host.service(NormalAudioService::class.java)!!)
        assertTrue(Host.runClock { player.isPlaying })
        assertEquals("http://api.audio-library.example/Audios/downloadAudio/2.mp3", uri(player))
        assertEquals(2, player.currentTimeline.windowCount)
        // a clip opened again keeps no mark
        clips.finish()
        // The listened mark comes from the database, so a new ClipsActivity still shows the second
        // badge hidden.
        val again = sheikh(main, 4, "شيخ تجريبي ١")
        assertEquals(listOf(View.VISIBLE, View.GONE), badges(again.findViewById(R.id.audioRV)))
        // the video tab lists his video clips, each opening the video screen
        again.findViewById<View>(R.id.videoLayout).performClick()
        val videos = again.findViewById<RecyclerView>(R.id.videoRV)
        Host.runUntil { "مقطع مرئي تجريبي ١" in Host.texts(videos) }
        row(videos, "مقطع مرئي تجريبي ١").performClick()
        // The video row starts an activity whose intent carries the clip's URL in the url extra;
        // the test reads that intent rather than opening the screen.
        assertEquals("http://api.clips.example/Videos/downloadVideo/1.mp4", shadowOf(again).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun kidsClips() {
        // Item 7 leads through the same clips screens for a kids' sheikh, whose clip URLs come
        // from a different path than the adult clips.
        val clips = sheikh(Host.main(), 7, "شيخ تجريبي للأطفال")
        val list = clips.findViewById<RecyclerView>(R.id.audioRV)
        assertEquals(listOf("مقطع تجريبي للأطفال ١", "مقطع تجريبي للأطفال ٢"), Host.texts(list).filter { it.startsWith("مقطع") })
        Host.find(list.getChildAt(0)) { it.id == R.id.listenLayout }!!.performClick()
        val clip = Host.next(clips) as Mp3ClipActivity
        click(clip, R.id.iconIV3)
        val player = player(Host.service(NormalAudioService::class.java)!!)
        assertTrue(Host.runClock { player.isPlaying })
        assertEquals("http://api.audio-library.example/KidsAudios/downloadKidsAudio/1.mp3", uri(player))
    }

    @Test
    fun clipVideo() {
        Host.main()
        val url = "http://api.clips.example/Videos/downloadVideo/1.mp4"
        // VideoActivity is launched directly with the url extra, the same key the clip list sets.
        val screen = Host.launch(VideoActivity::class.java, Intent(Host.app, VideoActivity::class.java).putExtra("url", url))
        val player = screen.get().findViewById<PlayerView>(R.id.video_view).player!!
        val playing = Host.runClock { player.isPlaying }
        // The message holds state, error, loading flag and buffered position to explain a failure
        // to start.
        assertTrue("${player.playbackState} ${player.playerError} ${player.isLoading} ${player.bufferedPosition}", playing)
        assertEquals(url, uri(player))
        // the user leaves the screen, and its player is released
        screen.pause().stop().destroy()
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun ayahLoopAndFatiha() {
        Host.main()
        // Stores sura 1, ayah 3 as the current ayah in the saved user before the service starts.
        saveAyah(1, 3)
        // the teacher's recording (rec_type 3)
        PrefUtils.setCurrentUser(user().apply { ayah!!.ayahHelper!!.recitationTeacher!!.quranRecitationPath = "Extra/Quran/Recitation/2107-3-1/{souraNumber}/{000000}.mp3" }, Host.app)
        startAyahService(3)
        val service = Host.service(AyahAudioService::class.java)!!
        var player = player(service)
        assertTrue(Host.runClock { player.isPlaying })
        // al-Fatiha has no separate basmala: seven ayat, from the third
        assertEquals(7, player.currentTimeline.windowCount)
        // Index 2 is the third ayah, counting from 0.
        assertEquals(2, player.currentPeriodIndex)
        assertEquals("http://api.recitations.example/Extra/Quran/Recitation/2107-3-1/1//001003.mp3", uri(player))
        // each ayah twice: at the next ayah the list is built again from the saved one
        EventBus.getDefault().post(AudioEvents().apply { play = "loop"; loop = 2 })
        // Looping rebuilds the list with each ayah twice, giving 7 × 2 = 14 windows. Ayah n then
        // sits at indices 2(n−1) and 2(n−1)+1: ayah 3 starts at index 4 and ayah 4 at index 6. The
        // player is read again from the service before the next checks.
        assertTrue(Host.runClock { player(service).currentTimeline.windowCount == 14 })
        player = player(service)
        assertTrue(Host.runClock { player.isPlaying })
        assertEquals(4, player.currentPeriodIndex)
        // Once playback reaches ayah 4, the saved user's ayahNum becomes 4, and the player sits at
        // the first copy of ayah 4, index 6.
        assertTrue(Host.runClock { user().ayah!!.ayahNum == 4 })
        assertEquals(6, player.currentPeriodIndex)
        // pause
        EventBus.getDefault().post(AudioEvents().apply { play = "pause" })
        assertTrue(Host.runClock { !player.isPlaying })
    }

    @Test
    fun aStickyRestartWithNoIntentPlaysNothing() {
        Host.main()
        // the system starts a sticky service again, with no intent, once it has ended its process
        for (cls in listOf(AyahAudioService::class.java, RepeatAudioService::class.java)) {
            val service = Robolectric.buildService(cls).create().get()
            assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1))
            assertFalse(player(service).playWhenReady)
            // Each service built here is ended directly before the next one is made.
            service.onDestroy()
        }
    }

    /**
     * Looks up the ayah with the current user's ayahHelper and saves it as the user's current
     * ayah. getAyah takes the ayah before the sura, and the database is opened and closed around
     * the single query.
     */
    private fun saveAyah(sura: Int, ayah: Int) {
        val u = user()
        val db = DatabaseAccess.getInstance(Host.app, null)
        db.open()
        u.ayah = db.getAyah(u.ayah!!.ayahHelper!!, ayah, sura)
        db.close()
        PrefUtils.setCurrentUser(u, Host.app)
    }

    /** As the Quran pages start it (AyahAudioOption). */
    private fun startAyahService(recType: Int) {
        // Under Robolectric, startService only records the intent, so Host.startServices is called
        // to act on it. The extras play, type and rec_type are the ones the Quran pages send.
        Host.app.startService(Intent(Host.app, AyahAudioService::class.java).putExtra("play", "play").putExtra("type", "ayah").putExtra("rec_type", recType))
        Host.startServices()
    }

    companion object {
        const val HUSARY = "محمود خليل الحصري"
        const val RECITATION = "http://api.recitations.example/Extra/Quran/Recitation/2107-1-1"
        val SURAS = listOf("الفاتحة", "البقرة", "الإخلاص", "الفلق", "الناس")

        /**
         * The saved user is read again on every call, so each assertion sees the latest value the
         * services stored; !! fails the test if no user is saved.
         */
        fun user() = PrefUtils.getCurrentUser(Host.app)!!

        /** The main grid's item [case] (its place in main_items), tapped. */
        fun grid(main: MainActivity, case: Int): FragmentActivity? {
            // performItemClick takes the position and an id equal to it, as a tap on item [case]
            // would, with the AdapterView itself passed as the clicked view.
            main.findViewById<AdapterView<*>>(R.id.mainGrid).let { it.performItemClick(it, case, case.toLong()) }
            Host.runUntil(300)
            // Host.next gives the activity started from main, cast nullably so that a tap which
            // opens nothing yields null.
            return Host.next(main) as FragmentActivity?
        }

        /** The clips grid of main-grid item [case], and the sheikh [name] tapped in it. */
        fun sheikh(main: MainActivity, case: Int, name: String): ClipsActivity {
            main.findViewById<AdapterView<*>>(R.id.mainGrid).let { it.performItemClick(it, case, case.toLong()) }
            Host.runUntil(300)
            // The clips grid opens as a dialog fragment on main; the last DialogFragment in the
            // fragment manager is taken as the one just shown.
            val grid = main.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().requireDialog()
            val sheikhs = grid.findViewById<AdapterView<*>>(R.id.clipsGrid)
            Host.runUntil { Host.texts(sheikhs).contains(name) }
            // Finds the first laid-out child whose texts include name; first throws if none does,
            // since rows not yet laid out are not searched.
            val i = (0 until sheikhs.childCount).first { Host.texts(sheikhs.getChildAt(it)).contains(name) }
            sheikhs.performItemClick(sheikhs.getChildAt(i), i, i.toLong())
            val clips = Host.next(main) as ClipsActivity
            // Waits until the clip list adapter has items, then a further 300 ms so its rows are
            // laid out before callers read them.
            Host.runUntil { (clips.findViewById<RecyclerView>(R.id.audioRV).adapter?.itemCount ?: 0) > 0 }
            Host.runUntil(300)
            return clips
        }

        /**
         * Returns the visibility of each laid-out row's newTV badge, in row order; rows not
         * attached to the RecyclerView are left out.
         */
        fun badges(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.newTV).visibility }

        fun dialog(a: FragmentActivity, tag: String): View {
            Host.runUntil(300)
            // The fragment is looked up by tag after 300 ms so a just-opened dialog is attached; a
            // missing tag or a fragment that is not a DialogFragment fails the cast.
            return (a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog().window!!.decorView
        }

        /**
         * Every tap is followed by 300 ms of work so the screen has reacted before the next step.
         */
        fun click(a: FragmentActivity, id: Int) {
            a.findViewById<View>(id).performClick()
            Host.runUntil(300)
        }

        fun text(a: FragmentActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

        /** The player of an audio service. */
        fun player(service: AudioService): Player =
            AudioService::class.java.getDeclaredField("mp").let { it.isAccessible = true; it.get(service) as Player }

        /**
         * Returns the URI of a timeline window, by default the current one; localConfiguration!!
         * fails for an item built without a URI.
         */
        fun uri(player: Player, window: Int = player.currentMediaItemIndex) =
            player.currentTimeline.getWindow(window, Timeline.Window()).mediaItem.localConfiguration!!.uri.toString()

        /** A drag on [bar] that ends at [fraction] of its track. */
        fun drag(bar: View, fraction: Float) {
            // Sends DOWN and UP at the same x, halfway up the bar and 100 ms apart in event time,
            // so the bar sees a press and release at that point. For example, fraction 0.5 on a
            // 400-pixel-wide bar gives x = 200.
            val t = SystemClock.uptimeMillis()
            val x = bar.width * fraction
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.height / 2f, 0))
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, bar.height / 2f, 0))
            Host.runUntil(300)
        }

        fun type(et: EditText, s: String) {
            et.setText(s)
            Host.runUntil(300)
        }
    }
}
