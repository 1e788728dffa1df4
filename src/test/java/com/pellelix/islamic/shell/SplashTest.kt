/*
 * Starts the splash under Robolectric from different saved users and backend answers and checks
 * what it does before MainActivity opens. It covers the default user saved on a first run, the
 * app-language list and the translated texts fetched for it, the storage permission request, the
 * version check that waits for it, and the delay when offline. returning() stores a user
 * beforehand, as an earlier run would, and Ui.backendWith edits the backend's JSON before the
 * splash starts. closeToMain ends the language step and returns the main screen it leads to.
 */
package com.pellelix.islamic.shell

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonArray
import com.pellelix.islamic.Host
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.MainActivity
import com.pellelix.islamic.activities.SplashActivity
import com.pellelix.islamic.fragments.dialog.GridFragment
import com.pellelix.islamic.models.Ayah
import com.pellelix.islamic.models.AyahHelper
import com.pellelix.islamic.models.Recitation
import com.pellelix.islamic.models.User
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.stub.BackendStub
import com.pellelix.islamic.utils.StringUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The splash: first-run user, app language, storage permission and version check. */
@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @After
    fun stop() = Host.offline()

    /**
     * Always read back from PrefUtils, so it reflects what the splash saved.
     */
    private fun user() = PrefUtils.getCurrentUser(Host.app)!!

    /** A user saved by an earlier run. */
    private fun returning(user: User = User()) = PrefUtils.setCurrentUser(user, Host.app)

    private fun splash() = Host.launch(SplashActivity::class.java).get()

    /** The user closes the language list [list]: the splash goes on, after its delay, to the main screen. */
    private fun closeToMain(splash: SplashActivity, list: View): MainActivity {
        // Closing the list lets the splash continue; advancing the clock by 1000 passes its delay,
        // and without it Host.next finds no MainActivity yet.
        list.findViewById<View>(R.id.closeImg).performClick()
        Host.runUntil(100)
        Host.advance(1000)
        return Host.next(splash) as MainActivity
    }

    @Test
    fun firstRunSavesTheDefaultUser() {
        // No user is stored beforehand, so this is the first-run path.
        Host.main()
        val u = user()
        val h = u.ayah!!.ayahHelper!!
        // Defaults in order: recitation and teacher sheikhId 2107, mofser id 3, language id 1,
        // appLanguage id -1, and 19 tahajud entries.
        assertEquals(listOf(2107, 2107, 3, 1, -1, 19), listOf(h.recitation!!.sheikhId, h.recitationTeacher!!.sheikhId, h.mofser!!.id, h.language!!.id, u.appLanguage!!.id, u.tahajud!!.size))
        assertEquals(listOf(1, 1, "#FFF5E0"), listOf(u.ayah!!.suraNum, u.ayah!!.ayahNum, u.theme!!.background))
    }

    @Test
    fun aReturningUserWithoutReciterGetsTheDefaultOne() {
        // A stored user whose Recitation is empty and who has no teacher; the splash fills both
        // with sheikh 2107.
        returning(User().apply { ayah = Ayah().apply { ayahHelper = AyahHelper().apply { recitation = Recitation() } } })
        Host.main()
        val h = user().ayah!!.ayahHelper!!
        assertEquals(listOf(2107, 2107), listOf(h.recitation!!.sheikhId, h.recitationTeacher!!.sheikhId))
    }

    /** First run: the app language is chosen from the server's list, and the app's texts and grid follow it. */
    @Test
    fun theChosenAppLanguageRelabelsTheApp() {
        // the server lists the main items with the sites first
        Ui.backendWith { app -> val items = app.getAsJsonArray("mainItems"); app.add("mainItems", JsonArray().apply { add(items[5]); items.filterIndexed { i, _ -> i != 5 }.forEach(::add) }) }
        // Storage is allowed first, so no permission request comes before the language list.
        Host.allowStorage()
        val splash = splash()
        val list = Ui.root(Ui.shown(splash, "app_language")!!)
        val rows = list.findViewById<View>(R.id.listRV)
        Host.runUntil { "English" in Host.texts(rows) }
        assertEquals(StringUtils.getString(splash, "choose_lang"), list.findViewById<TextView>(R.id.headerTV).text.toString())
        assertEquals(listOf("العربية", "English"), Host.texts(rows))
        val search = list.findViewById<EditText>(R.id.searchET)
        // "eng" keeps English and drops Arabic, so the filter ignores letter case.
        search.setText("eng")
        Host.runUntil { "العربية" !in Host.texts(rows) }
        assertEquals(listOf("English"), Host.texts(rows))

        Ui.tap(list, "English")
        // Choosing English fetches the offline lists, after which StringUtils returns the English
        // "Settings".
        Host.runUntil { PrefUtils.getCurrentOfflineLists(Host.app)?.mainItemsTranslate != null }
        assertEquals("Settings", StringUtils.getString(splash, "setting"))
        search.setText("")
        Host.runUntil { "العربية" in Host.texts(rows) }
        Ui.tap(list, "العربية")
        // Choosing Arabic clears the stored lists at once, since the check follows without any
        // wait.
        assertNull(PrefUtils.getCurrentOfflineLists(Host.app))
        Ui.tap(list, "English")
        Host.runUntil { PrefUtils.getCurrentOfflineLists(Host.app)?.mainItemsTranslate != null }

        val main = closeToMain(splash, list)
        val grid = main.findViewById<GridView>(R.id.mainGrid)
        // The grid follows the server's order and the English names, with sites now first.
        assertEquals(listOf("Islamic sites", "Surah recitation"), (0..1).map { grid.getChildAt(it).findViewById<TextView>(R.id.item).text.toString() })
        val nav = main.findViewById<NavigationView>(R.id.nav_view)
        assertEquals(listOf("Home", "Share the app"), listOf(0, 5).map { nav.getHeaderView(it).findViewById<TextView>(R.id.item_title).text.toString() })
        grid.performItemClick(grid.getChildAt(0), 0, 0)
        // Tile 0 now opens the sites grid, so a tile's action follows its item and not its
        // position.
        assertEquals("sites", Ui.shown(main, GridFragment.TAG_GRID)!!.requireArguments().getString("type"))
    }

    /** The server fails to give the chosen language's lists: the wait ends and the app keeps its own texts. */
    @Test
    fun aFailedListsRequestEndsTheWait() {
        // The backend answers without offlineLists, so the request for the chosen language's lists
        // fails.
        Ui.backendWith { app -> app.remove("offlineLists") }
        Host.allowStorage()
        val list = Ui.root(Ui.shown(splash(), "app_language")!!)
        Host.runUntil { "English" in Host.texts(list.findViewById<View>(R.id.listRV)) }
        Ui.tap(list, "English")
        val wait = ShadowDialog.getLatestDialog()
        assertTrue(wait.isShowing)
        // runUntil's result is asserted: the wait dialog must close on its own after the failure.
        assertTrue(Host.runUntil { !wait.isShowing })
        assertNull(PrefUtils.getCurrentOfflineLists(Host.app))
    }

    /** A language the server names only some main items in: the grid keeps its 18 items, each opening its own screen. */
    @Test
    fun aLanguageShortOfTheMainItemsKeepsTheGrid() {
        // Removes the English name from the last of the 18 main items.
        Ui.backendWith { app -> app.getAsJsonArray("mainItems")[17].asJsonObject.getAsJsonObject("name").remove("en") }
        Host.allowStorage()
        val splash = splash()
        val list = Ui.root(Ui.shown(splash, "app_language")!!)
        Host.runUntil { "English" in Host.texts(list.findViewById<View>(R.id.listRV)) }
        Ui.tap(list, "English")
        Host.runUntil { PrefUtils.getCurrentOfflineLists(Host.app)?.mainItemsTranslate != null }
        val main = closeToMain(splash, list)
        val grid = main.findViewById<GridView>(R.id.mainGrid)
        // The grid keeps all 18 items, and item 17 still opens RepeatActivity, as in the grid's
        // usual order.
        assertEquals(18, grid.adapter.count)
        grid.performItemClick(grid.getChildAt(17), 17, 0)
        assertEquals("RepeatActivity", Ui.name(Ui.started(main)))
    }

    @Test
    fun aNewerVersionShowsTheUpdateScreen() {
        returning()
        Host.online()
        // A returning user, with the backend online and reporting version 39, gets the update
        // screen instead of the main one.
        BackendStub.setAppVersion(39)
        Host.allowStorage()
        val splash = splash()
        val features = listOf("ميزة تجريبية ١", "ميزة تجريبية ٢")
        Host.runUntil { Host.texts(splash).containsAll(features) }
        // each feature's text is laid out beside its icon, with room to be read
        Host.runUntil(500)
        // Each feature text has a laid-out width above zero, not just a place in the view tree.
        assertTrue(features.all { f -> Host.find(splash.window.decorView) { it is TextView && it.text.toString() == f }!!.width > 0 })
        assertTrue(splash.findViewById<View>(R.id.ignoreBtn).isShown)
        // Update opens the store page; ignore goes on to the main screen.
        splash.findViewById<View>(R.id.updateBtn).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.pellelix.islamic", Ui.started(splash)!!.dataString)
        splash.findViewById<View>(R.id.ignoreBtn).performClick()
        assertEquals("MainActivity", Ui.name(Ui.started(splash)))
    }

    @Test
    fun aMandatoryUpdateCannotBeIgnored() {
        returning()
        // Version 39 marked mandatory hides the ignore button once the update screen shows.
        Ui.backendWith { app -> app.getAsJsonObject("version").apply { addProperty("appVersion", "39"); addProperty("mandatory", true) } }
        Host.allowStorage()
        val splash = splash()
        Host.runUntil { splash.findViewById<View>(R.id.updateSV).isShown }
        assertFalse(splash.findViewById<View>(R.id.ignoreBtn).isShown)
    }

    @Test
    fun offlineTheMainScreenOpensAfterTheDelay() {
        returning()
        Host.noNetwork()
        Host.allowStorage()
        val splash = splash()
        // After 300 nothing has started yet; only advancing the clock by 1000 brings MainActivity.
        Host.runUntil(300)
        assertNull(shadowOf(splash).nextStartedActivity)
        Host.advance(1000)
        assertEquals("MainActivity", Ui.name(shadowOf(splash).nextStartedActivity))
    }

    /** The version check waits for the answer to the storage permission; refused, the app explains why it needs it. */
    @Test
    fun theStoragePermissionIsAskedBeforeTheVersionCheck() {
        returning()
        Host.online()
        val splash = splash()
        // The permission is requested with code 1 for write storage alone.
        val asked = shadowOf(splash).lastRequestedPermission
        assertEquals(1, asked.requestCode)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // Robolectric records the request as a started activity with the REQUEST_PERMISSIONS
        // action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).nextStartedActivity.action)
        // With no answer given, nothing else starts: the version check waits for the permission
        // result.
        Host.runUntil(1000)
        assertNull(shadowOf(splash).nextStartedActivity)

        // Answers the request with a denial by calling onRequestPermissionsResult directly and
        // expects the dialog explaining permission_order each time.
        fun refuse(): AlertDialog {
            splash.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(StringUtils.getString(splash, "permission_order") in Host.texts(dialog.window!!.decorView))
            return dialog
        }
        // The positive button opens this app's details page in system settings.
        refuse().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val settings = Ui.started(splash)!!
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.pellelix.islamic"), listOf(settings.action, settings.dataString))
        // The negative button goes on to MainActivity without the permission.
        refuse().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("MainActivity", Ui.name(Ui.started(splash)))
    }
}
