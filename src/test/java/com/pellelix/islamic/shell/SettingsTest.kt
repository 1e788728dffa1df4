/*
 * Opens the drawer's settings and contact screens from a fresh main screen and checks each choice
 * both on screen and in the user PrefUtils stores. The keep-screen-on switch is also checked by
 * launching the Quran pages screen and reading its window flags. The tafsir, reciter, theme and
 * translation rows are checked through the saved user's fields, and the contact screen through the
 * mail and profile intents it starts. Rows are found by their setting_values labels, and
 * fromDrawer maps drawer entry 3 to settings and 4 to contact.
 */
package com.pellelix.islamic.shell

import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.pellelix.islamic.Host
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.SettingActivity
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.fragments.setting.download.DownloadListFragment
import com.pellelix.islamic.preferences.PrefUtils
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
import org.robolectric.shadows.ShadowToast

/** The drawer's settings and contact screens. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @After
    fun stop() = Host.offline()

    /** The screen the drawer's item [index] opens from the main screen. */
    private fun fromDrawer(index: Int) = Host.main().let { main ->
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(index).performClick()
        Host.next(main)!!
    }

    /**
     * The cast fails the test if drawer entry 3 does not open SettingActivity.
     */
    private fun settings() = fromDrawer(3) as SettingActivity

    /**
     * Reads the stored user on each call, so checks see what the last tap saved.
     */
    private fun helper() = PrefUtils.getCurrentUser(Host.app)!!.ayah!!.ayahHelper!!

    /**
     * isShown is also false when an ancestor is hidden, which is how a list that covers the
     * toolbar is detected.
     */
    private fun toolbarShown(s: SettingActivity) = s.findViewById<View>(R.id.toolbar).isShown

    /** Opens the settings row [row] and waits until [text] shows. */
    private fun openRow(s: SettingActivity, row: Int, text: String) {
        Ui.tap(s.window.decorView, StringUtils.getStringArray(s, "setting_values")[row])
        // Only a visible TextView with exactly that text counts, so a list still loading or hidden
        // does not end the wait.
        Host.runUntil { Host.find(s.window.decorView) { it is TextView && it.text.toString() == text && it.isShown } != null }
    }

    /**
     * Launches the pages screen anew on each call and reports whether FLAG_KEEP_SCREEN_ON is set,
     * so each call sees the setting as it is saved at that moment.
     */
    private fun keepsScreenOn() = Host.launch(QuranPagesActivity::class.java, Intent(Host.app, QuranPagesActivity::class.java)
        .putExtra("play", false).putExtra("rec_type", 1).putExtra("moshuf_type", 5)).get()
        .window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun keepScreenOnIsSavedAndApplied() {
        val s = settings()
        // The screen shows its title and the first six row labels.
        assertTrue(Host.texts(s).containsAll(listOf(StringUtils.getString(s, "setting")) + StringUtils.getStringArray(s, "setting_values").take(6)))
        // The keep-screen-on switch is in row 1 of the settings list.
        val switch = s.findViewById<RecyclerView>(R.id.myRV).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<Switch>(R.id.settingSwitch)
        // The switch starts on; two clicks turn it off and on, and both the stored screenOn and
        // the pages window follow each click.
        assertTrue(switch.isChecked)
        switch.performClick()
        assertEquals(false, PrefUtils.getCurrentUser(s)!!.screenOn)
        assertFalse(keepsScreenOn())
        switch.performClick()
        assertEquals(true, PrefUtils.getCurrentUser(s)!!.screenOn)
        assertTrue(keepsScreenOn())
    }

    @Test
    fun theDownloadsListAndTheColourTheme() {
        val s = settings()
        val values = StringUtils.getStringArray(s, "setting_values")
        Ui.tap(s.window.decorView, values[0])
        // The downloads list is added as a fragment, so the header is only checked once that
        // fragment is resumed.
        Host.runUntil { s.supportFragmentManager.findFragmentByTag(DownloadListFragment.name.DOWNLOAD_LIST_FRAGMENT)?.isResumed == true }
        assertEquals(values[0], s.findViewById<TextView>(R.id.headerTxt).text.toString())
        // Back removes the list and puts the settings title back in the header.
        s.onBackPressed()
        Host.runUntil(500)
        assertEquals(StringUtils.getString(s, "setting"), s.findViewById<TextView>(R.id.headerTxt).text.toString())

        // Row 2 opens the colour dialog; its first swatch saves "#FFFFFF" as the background and
        // closes the dialog.
        Ui.tap(s.window.decorView, values[2])
        val theme = ShadowDialog.getLatestDialog()
        theme.findViewById<View>(R.id.back_color1).performClick()
        assertEquals("#FFFFFF", PrefUtils.getCurrentUser(s)!!.theme!!.background)
        assertFalse(theme.isShowing)
    }

    /** Tafsir, reciter and translation language: each list replaces the settings header with its own, and a tap saves the choice. */
    @Test
    fun tafsirReciterAndTranslationChoicesAreSaved() {
        val s = settings()
        // Row 3 lists the tafsirs, and a tap saves the chosen one's title.
        openRow(s, 3, "تفسير تجريبي - مؤلف تجريبي")
        Ui.tap(s.window.decorView, "تفسير تجريبي - مؤلف تجريبي")
        assertEquals("تفسير تجريبي - مؤلف تجريبي", helper().mofser!!.title)
        s.onBackPressed()
        Host.runUntil(500)

        // Row 4 lists the recitations; the expected label begins with " - " as it stands, and
        // choosing it saves categoryId 2.
        openRow(s, 4, " - حفص عن عاصم - مجود")
        Ui.tap(s.window.decorView, " - حفص عن عاصم - مجود")
        assertEquals(2, helper().recitation!!.categoryId)
        s.onBackPressed()
        Host.runUntil(500)
        // After back, the settings toolbar is shown again.
        assertTrue(toolbarShown(s))

        openRow(s, 5, "Français")
        // The translation list hides the toolbar while it is open.
        assertFalse(toolbarShown(s))
        Ui.tap(s.window.decorView, "Français")
        assertEquals(2, helper().language!!.id)
        Host.runUntil(500)
        // Choosing language id 2 saves it without starting any activity.
        assertNull(shadowOf(s).nextStartedActivity)
    }

    @Test
    fun contactUsOpensMailAndInstagram() {
        val contact = fromDrawer(4)
        // The contact screen's only text is contact_us.
        assertEquals(listOf(StringUtils.getString(contact, "contact_us")), Host.texts(contact))
        contact.findViewById<View>(R.id.googleIV).performClick()
        // The mail intent is wrapped in a chooser and uses ACTION_SENDTO with a mailto address.
        val mail = Ui.started(contact)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:support@mail.example"), listOf(mail.action, mail.dataString))
        contact.findViewById<View>(R.id.instIV).performClick()
        assertEquals("https://www.instagram.com/sample_account/", Ui.started(contact)!!.dataString)

        // no mail app on the device
        shadowOf(Host.app).checkActivities(true)
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, and the screen answers with a toast.
        contact.findViewById<View>(R.id.googleIV).performClick()
        assertEquals("No email clients installed.", ShadowToast.getTextOfLatestToast())
    }
}
