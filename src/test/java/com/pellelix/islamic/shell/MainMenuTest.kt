/*
 * Drives the main screen under Robolectric and checks where each interaction leads: the mushaf
 * carousel, the 18 grid tiles and the dialogs they open, the new-item badges, the navigation
 * drawer, and a push message handed to the messaging service. Most tests start from Host.main()
 * and share a few helpers. tapItem clicks a grid cell. option taps a cell and returns the root
 * view of the dialog shown under a tag. opened reduces whatever a tap launched to one string that
 * can be compared. Every test ends with Host.offline() in the @After method.
 */
package com.pellelix.islamic.shell

import android.content.Intent
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.pellelix.islamic.Host
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.MainActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.fragments.dialog.GridFragment
import com.pellelix.islamic.fragments.dialog.QuranListDialogFragment
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.services.MyFirebaseMessagingService
import com.pellelix.islamic.utils.StringUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The main screen: the mushaf carousel, the grid and its option dialogs, the drawer, and push messages. */
@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    @After
    fun stop() = Host.offline()

    /**
     * Looked up on each call rather than cached, so it follows the activity passed in;
     * theBadgesCountWhatIsNew relies on this when it launches a second MainActivity.
     */
    private fun grid(main: MainActivity) = main.findViewById<GridView>(R.id.mainGrid)

    /**
     * getChildAt counts visible children from the first one shown, so the child index matches the
     * adapter position only while the grid is at its top.
     */
    private fun tapItem(main: MainActivity, position: Int) = grid(main).run { performItemClick(getChildAt(position), position, 0) }

    /** The dialog the grid item at [position] shows under [tag]. */
    private fun option(main: MainActivity, position: Int, tag: String): View {
        // The dialog is looked up by fragment tag, and the !! makes the test fail at once if the
        // tap showed nothing under that tag.
        tapItem(main, position)
        return Ui.root(Ui.shown(main, tag)!!)
    }

    /** What the tap opened: the activity started, or the dialog fragment shown, with its "type" (and "clips_type"). */
    private fun opened(main: MainActivity, tap: () -> Unit): String {
        // Snapshot of the fragments already attached, so only a fragment added by this tap is
        // reported and not a dialog left over from an earlier step.
        val before = main.supportFragmentManager.fragments.toSet()
        tap()
        var what: String? = null
        // The lambda is checked repeatedly until it returns true; an activity start is preferred
        // over a new fragment when both happen.
        Host.runUntil(5000) {
            // An activity is reported as its name plus its "type" extra if present, for example
            // "TafserActivity tafser_text"; reading nextStartedActivity consumes the intent, so
            // later checks only see newer starts.
            what = shadowOf(main).nextStartedActivity?.let { listOfNotNull(Ui.name(it), it.extras?.get("type")).joinToString(" ") }
                ?: (main.supportFragmentManager.fragments - before).firstOrNull()?.let { f ->
                    (f as DialogFragment).dismiss()
                    // The new dialog is dismissed before its name is reported, so the next tap
                    // starts from the grid again; the name is joined with its type and clips_type
                    // arguments, nulls dropped, giving e.g. "GridFragment clips params".
                    listOfNotNull(f.javaClass.simpleName, f.arguments?.getString("type"), f.arguments?.getString("clips_type")).joinToString(" ")
                }
            what != null
        }
        // If neither outcome ever appeared, what is still null and the !! fails the test.
        return what!!
    }

    /**
     * Returns null whenever the badge view is not shown, so a hidden badge never reports stale
     * text.
     */
    private fun badge(main: MainActivity, position: Int) =
        grid(main).getChildAt(position).findViewById<TextView>(R.id.newNumTV).let { if (it.isShown) it.text.toString() else null }

    @Test
    fun theCarouselOpensEachMushaf() {
        val main = Host.main()
        val carousel = main.findViewById<RecyclerView>(R.id.moshufList)
        // The carousel holds 12 mushafs; only positions 4 and 3 are clicked below.
        assertEquals(12, carousel.adapter!!.itemCount)
        // Position 4 opens the text pages screen and 3 the image pages screen; moshuf_type is sent
        // as position + 1, so position 4 sends 5.
        for ((position, screen) in listOf(4 to "QuranPagesActivity", 3 to "QuranPagesImgActivity")) {
            // findViewHolderForAdapterPosition gives null for an item that is not bound, and the
            // !! then fails the test.
            val item = carousel.findViewHolderForAdapterPosition(position)!!.itemView
            // The card's label is the moshuf_names entry at the same index as the card.
            assertEquals(StringUtils.getStringArray(main, "moshuf_names")[position], item.findViewById<TextView>(R.id.moshufTV).text.toString())
            item.performClick()
            val intent = Ui.started(main)!!
            // The fallback values differ from the expected ones (rec_type 0 versus 1, play true
            // versus false), so a missing extra fails the check.
            assertEquals(listOf(screen, position + 1, 1, false), listOf(Ui.name(intent), intent.getIntExtra("moshuf_type", 0), intent.getIntExtra("rec_type", 0), intent.getBooleanExtra("play", true)))
        }
    }

    @Test
    fun eachGridItemOpensItsScreen() {
        val main = Host.main()
        // The 18 tiles in order, each mapped to what it opens. Tiles 4, 5, 7 and 8 all open
        // GridFragment and differ only in type and clips_type, e.g. tile 4 gives "clips clips" and
        // tile 7 "clips params". Tiles 13 and 16 share SearchOptionFragment.
        assertEquals(
            listOf("SuraRecitationActivity", "AzkarOptionFragment", "WerdOptionFragment", "TafserActivity tafser_text", "GridFragment clips clips",
                "GridFragment sites", "AuthActivity", "GridFragment clips params", "GridFragment stories", "LanguagesFragment",
                "TahajodDialogFragment", "TeacherDialogFragment", "TafserAudioActivity", "SearchOptionFragment reason_text",
                "VirtueOptionFragment", "TafserActivity erab_text", "SearchOptionFragment meaning_text", "RepeatActivity"),
            (0..17).map { opened(main) { tapItem(main, it) } })
    }

    /** The stories badge counts the stories added since the last visit, the clips one the sheikhs not yet heard. */
    @Test
    fun theBadgesCountWhatIsNew() {
        val main = Host.main()
        // Both badges are filled in after the screen appears, so their text is read only once both
        // are shown.
        Host.runUntil { badge(main, 4) != null && badge(main, 8) != null }
        // Both badges read two, in Arabic-Indic digits. Position 4 is the clips tile and position
        // 8 the stories tile, and the stored user's newStories agrees with the stories badge.
        assertEquals(listOf("٢", "٢"), listOf(badge(main, 4), badge(main, 8)))
        assertEquals(2, PrefUtils.getCurrentUser(main)!!.newStories)
        // Opening the stories tile is what clears its badge.
        tapItem(main, 8)
        Host.runUntil(500)
        assertNull(badge(main, 8))

        // Marks one recitation as listened to, which lowers the clips badge from two to one on the
        // next screen.
        DatabaseAccess.getInstance(main, null).insertListenedRecitationValue(1, 1)
        // A second MainActivity is launched so both counts are read again.
        val again = Host.launch(MainActivity::class.java).get()
        Host.runUntil { badge(again, 4) != null }
        // Clips now shows one, and the stories badge stays hidden after the visit above.
        assertEquals(listOf("١", null), listOf(badge(again, 4), badge(again, 8)))
    }

    @Test
    fun theDrawerOffersHomeIndexBookmarksAndShare() {
        val main = Host.main()
        val nav = main.findViewById<NavigationView>(R.id.nav_view)
        // The drawer entries are header views rather than menu items, and their first six titles
        // follow menu_values in order.
        assertEquals(StringUtils.getStringArray(main, "menu_values").take(6), (0..5).map { nav.getHeaderView(it).findViewById<TextView>(R.id.item_title).text.toString() })
        // home, on the main screen, only closes the drawer
        nav.getHeaderView(0).performClick()
        // No started activity shows that home stayed on this screen.
        Host.runUntil(300)
        assertNull(shadowOf(main).nextStartedActivity)
        // The index entry opens the Quran list with type main, and the bookmarks entry opens the
        // mark dialog with type read.
        assertEquals("QuranListDialogFragment main", opened(main) { nav.getHeaderView(1).performClick() })
        assertEquals("MarkDialogFragment read", opened(main) { nav.getHeaderView(2).performClick() })
        nav.getHeaderView(5).performClick()
        val share = Ui.started(main)!!
        // Sharing goes through a chooser, so the store link is read from the wrapped EXTRA_INTENT
        // and not from the chooser intent itself.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.pellelix.islamic",
            share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun islamicSitesListTheTypesThenTheSites() {
        val main = Host.main()
        // Tile 5 opens the grid dialog with type sites, and its first level lists the site types.
        val types = option(main, 5, GridFragment.TAG_GRID)
        Host.runUntil { "مواقع تجريبية للقرآن" in Host.texts(types) }
        assertEquals(listOf("مواقع تجريبية للقرآن", "مواقع تجريبية للتفسير"), Host.texts(types))
        // the backend down when the sites are asked for: the spinner goes, the alert tells of it, and its button asks again
        Host.offline()
        // Tapping the first type opens another activity for that type's sites while the backend is
        // off.
        types.findViewById<GridView>(R.id.clipsGrid).run { performItemClick(getChildAt(0), 0, 0) }
        // Host.next hands back the activity the tap started, so its views and popup can be
        // checked.
        val sites = Host.next(main) as BaseActivity
        Host.runUntil { Host.alert(sites) != null }
        // The failure shows the enable_wifi text, and the spinner pdView is gone rather than left
        // spinning.
        assertEquals(StringUtils.getString(main, "enable_wifi"), Host.alert(sites))
        assertEquals(View.GONE, sites.findViewById<View>(R.id.pdView).visibility)
        // The backend is back before the alert's button is pressed, so the request that button
        // sends again gets its answer.
        Host.online()
        sites.popupHideBtn!!.performClick()
        Host.runUntil { "موقع تجريبي ١-٢" in Host.texts(sites) }
        // The type's heading comes first, then the two sites of that type.
        assertEquals(listOf("مواقع تجريبية للقرآن", "موقع تجريبي ١-١", "موقع تجريبي ١-٢"), Host.texts(sites))
        Ui.tap(sites.window.decorView, "موقع تجريبي ١-٢")
        // A site row starts an intent whose data is the site's address.
        assertEquals("http://sites.example/1/2", Ui.started(sites)!!.dataString)
    }

    @Test
    fun azkarAndVirtueTilesOpenTheirScreens() {
        val main = Host.main()
        // Tile 1 shows the azkar dialog, whose five entries are the first five azkar_values.
        val azkar = option(main, 1, "AzkarOptionFragment")
        val names = StringUtils.getStringArray(main, "azkar_values").take(5)
        assertEquals(names, Host.texts(azkar))
        // The first four entries open AzkarActivity with type 1 to 4 in order; the fifth opens a
        // choices dialog instead.
        assertEquals((1..4).map { "AzkarActivity $it" }, (0..3).map { opened(main) { Ui.tap(azkar, names[it]) } })
        assertEquals("TextChoicesFragment azkar", opened(main) { Ui.tap(azkar, names[4]) })

        val virtue = option(main, 14, "VirtueOptionFragment")
        val titles = StringUtils.getStringArray(main, "virtue_items").take(4)
        // The second virtue entry first asks for a sura through the Quran list with type virtue;
        // the others open VirtueActivity with their 1-based position as type.
        assertEquals(listOf("VirtueActivity 1", "QuranListDialogFragment virtue", "VirtueActivity 3", "VirtueActivity 4"),
            titles.map { opened(main) { Ui.tap(virtue, it) } })
    }

    @Test
    fun werdTahajudReasonsAndMeaningsButtons() {
        val main = Host.main()
        val werd = option(main, 2, "WerdOptionFragment")
        assertTrue(StringUtils.getString(main, "werd_intro") in Host.texts(werd))
        assertEquals("AddConclusionFragment main", opened(main) { Ui.tap(werd, StringUtils.getString(main, "werd_add")) })
        assertEquals("ConclusionActivity", opened(main) { Ui.tap(werd, StringUtils.getString(main, "werd_complement")) })
        // The close icon removes the werd dialog from the fragment manager, not just hides it.
        werd.findViewById<View>(R.id.closeIV).performClick()
        Host.runUntil(500)
        assertNull(main.supportFragmentManager.findFragmentByTag("WerdOptionFragment"))

        // Tile 10 offers only the start button, which opens TahajudImagesAct with type 3.
        val tahajud = option(main, 10, "TahajodDialogFragment")
        assertEquals(listOf(StringUtils.getString(main, "start_")), Host.texts(tahajud))
        assertEquals("TahajudImagesAct 3", opened(main) { Ui.tap(tahajud, StringUtils.getString(main, "start_")) })

        val sura = StringUtils.getString(main, "sura_search")
        val ayah = StringUtils.getString(main, "ayah_search")
        // The reasons dialog (tile 13) offers only the sura search; its list type joins
        // "reason_text" and "sura".
        val reasons = option(main, 13, "SearchOptionFragment")
        assertEquals(listOf(sura), Host.texts(reasons))
        assertEquals("QuranListDialogFragment reason_textsura", opened(main) { Ui.tap(reasons, sura) })
        // closed before the server's answer comes
        Ui.tap(reasons, sura)
        // Pending transactions are flushed so the list dialog exists when it is looked up, and
        // then again so its dismissal is applied before the server's answer comes.
        main.supportFragmentManager.executePendingTransactions()
        (main.supportFragmentManager.findFragmentByTag(QuranListDialogFragment.TAG_QURAN_LIST) as DialogFragment).dismiss()
        main.supportFragmentManager.executePendingTransactions()
        // Gives the answer time to arrive with the list already gone; the test goes on only if
        // nothing fails on it.
        Host.runUntil(500)
        (main.supportFragmentManager.findFragmentByTag("SearchOptionFragment") as DialogFragment).dismiss()
        Host.runUntil(300)
        // The same fragment class under tile 16 offers both searches with meaning_text types.
        val meanings = option(main, 16, "SearchOptionFragment")
        // For meanings, an ayah search goes straight to ResultActivity, while a sura search first
        // asks for the sura.
        assertEquals(listOf("ResultActivity meaning_textayah", "QuranListDialogFragment meaning_textsura"),
            listOf(ayah, sura).map { opened(main) { Ui.tap(meanings, it) } })
    }

    /** The teacher: a teaching reciter is chosen, saved, and the mushaf opens playing him. */
    @Test
    fun theTeacherPlaysTheChosenReciter() {
        val main = Host.main()
        val teacher = option(main, 11, "TeacherDialogFragment")
        // choose_reciter opens a plain dialog rather than a fragment, so it is reached through
        // ShadowDialog's latest dialog.
        Ui.tap(teacher, StringUtils.getString(main, "choose_reciter"))
        val reciters = ShadowDialog.getLatestDialog().window!!.decorView
        // The reciter names come from the server, so the tap waits until they are listed.
        Host.runUntil { "محمود خليل الحصري" in Host.texts(reciters) }
        Ui.tap(reciters, "محمود خليل الحصري")
        val pages = Ui.started(main)!!
        // The mushaf starts playing with rec_type 3, the same value as the teacher's saved
        // categoryId checked next, and moshuf_type 5.
        assertEquals(listOf("QuranPagesActivity", true, 3, 5), listOf(Ui.name(pages), pages.getBooleanExtra("play", false), pages.getIntExtra("rec_type", 0), pages.getIntExtra("moshuf_type", 0)))
        assertEquals(3, PrefUtils.getCurrentUser(main)!!.ayah!!.ayahHelper!!.recitationTeacher!!.categoryId)
        Host.runUntil(500)
        // After the choice, both the reciter list and the teacher dialog are gone.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(main.supportFragmentManager.findFragmentByTag("TeacherDialogFragment"))
    }

    /** With no network the grid's online-only items ask for it, and nothing new is counted. */
    @Test
    fun offlineTheOnlineItemsAskForTheNetwork() {
        // Network and storage permission are set before the app starts, so the main screen comes
        // up with no network from the start.
        Host.noNetwork()
        Host.allowStorage()
        val main = Host.start() as MainActivity
        // Both badges are hidden: nothing new is counted without the network.
        assertEquals(listOf(null, null), listOf(badge(main, 4), badge(main, 8)))
        // Tiles 4 to 7 need the network; each shows the enable_wifi popup instead of opening its
        // screen.
        for (position in listOf(4, 5, 6, 7)) {
            tapItem(main, position)
            Host.runUntil { main.popup?.isShowing == true }
            assertEquals(StringUtils.getString(main, "enable_wifi"), main.popup!!.findViewById<TextView>(R.id.messageTV).text.toString())
            main.popupHideBtn!!.performClick()
            Host.runUntil(300)
            assertFalse(main.popup!!.isShowing)
            // No grid dialog was opened behind the popup.
            assertNull(main.supportFragmentManager.findFragmentByTag(GridFragment.TAG_GRID))
        }
    }

    @Test
    fun aPushMessageIsLogged() {
        // Host.app is only read here, for whatever its getter does, before the service is built.
        Host.app
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // A receive intent in the form Firebase Messaging parses: the sender in "from", a message
        // id, sura as the only data entry, and gcm.n keys that carry a notification body.
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/pellelix").putExtra("google.message_id", "1")
            .putExtra("sura", "112").putExtra("gcm.n.e", "1").putExtra("gcm.n.body", "Sample message"))
        // The service writes three lines under pellelix_firebase: the sender, the data map, and
        // the notification body.
        Host.runUntil(2000) { ShadowLog.getLogsForTag("pellelix_firebase").size == 3 }
        assertEquals(listOf("From: /topics/pellelix", "Message data payload: {sura=112}", "Message Notification Body: Sample message"),
            ShadowLog.getLogsForTag("pellelix_firebase").map { it.msg })
    }
}
