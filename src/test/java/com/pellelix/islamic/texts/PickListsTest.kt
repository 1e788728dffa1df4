/*
 * Checks the shared pick-list dialog from two screens, the repeat settings and the translation
 * pages, and that what is picked is both shown and saved in the current user's preferences. Each
 * pick opens the list with a tap on the screen's own control, taps a row by its shown text and
 * then reads the screen's fields and the stored user. The languages dialog is checked the same
 * way, followed by the juz list of the translation screen it opens.
 */
package com.pellelix.islamic.texts

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pellelix.islamic.Host
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.media.RepeatActivity
import com.pellelix.islamic.activities.quran_pages.QuranTransPagesActivity
import com.pellelix.islamic.fragments.dialog.LanguagesFragment
import com.pellelix.islamic.fragments.dialog.TextChoicesFragment
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.texts.Steps.click
import com.pellelix.islamic.texts.Steps.dialog
import com.pellelix.islamic.texts.Steps.root
import com.pellelix.islamic.texts.Steps.s
import com.pellelix.islamic.texts.Steps.shows
import com.pellelix.islamic.texts.Steps.tap
import com.pellelix.islamic.texts.Steps.tapItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pick-lists other screens open (TextChoicesFragment) and the translation languages. */
@RunWith(RobolectricTestRunner::class)
class PickListsTest {
    /**
     * Runs after every test to stop the network that the tests use.
     */
    @After
    fun stop() = Host.offline()

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Opens the list behind [id] on [a] and taps its row [row]. */
    private fun pick(a: RepeatActivity, id: Int, row: String): TextChoicesFragment {
        // The dialog is found by its class, so only one pick-list may be open at a time.
        click(root(a), id)
        val list = dialog(a, TextChoicesFragment::class.java)
        tap(root(list), row)
        // Returned so that a caller can check whether it was closed after the tap.
        return list
    }

    @Test
    fun repeatChoicesReturnToTheRepeatScreen() {
        val main = Steps.main()
        tapItem(root(main), "التكرار")
        val a = Host.next(main) as RepeatActivity
        click(root(a), R.id.startAyahLayout)
        val ayat = dialog(a, TextChoicesFragment::class.java)
        assertEquals(s("sura_") + " الفاتحة " + s("from_ayah"), root(ayat).findViewById<TextView>(R.id.headerTxt).text.toString())
        // The default sura here is al-Fatiha, whose 7 ayat give 7 rows.
        assertEquals(7, root(ayat).findViewById<RecyclerView>(R.id.listRV).adapter!!.itemCount)
        tap(root(ayat), s("ayah") + "  3")
        assertEquals("3", text(a, R.id.startAyahTV))
        // Picking a row also dismisses the dialog.
        assertEquals(false, ayat.isAdded)

        pick(a, R.id.chooseLayout2, s("two_times"))
        assertEquals("2", text(a, R.id.textEnd2))
        pick(a, R.id.chooseLayout4, "٥ " + s("times"))
        assertEquals("5", text(a, R.id.textEnd4))
        pick(a, R.id.chooseLayout3, "٦ ثوان")
        assertEquals("٦ ثوان", text(a, R.id.textEnd3))
        val repeat = PrefUtils.getCurrentUser(Host.app)!!.repeat!!
        // The stored values, in order, are the start ayah, the count, the playlist count and the
        // waiting pick, which is saved as 2 even though the row shown was picked by its label.
        assertEquals(listOf(3, 2, 5, 2), listOf(repeat.startAyah, repeat.number, repeat.playListNumber, repeat.waiting))
    }

    @Test
    fun translationLanguageIsSavedAndItsListsMoveIt() {
        val main = Steps.main()
        val user = PrefUtils.getCurrentUser(Host.app)!!
        // Clearing the saved translation language makes the menu entry ask for one.
        user.ayah!!.ayahHelper!!.language = null
        PrefUtils.setCurrentUser(user, Host.app)
        tapItem(root(main), "الترجمات")
        val languages = dialog(main, LanguagesFragment::class.java)
        shows(root(languages), "English")
        tap(root(languages), "English")
        // The tap saves the language at once, before the translation screen is looked at.
        val language = PrefUtils.getCurrentUser(Host.app)!!.ayah!!.ayahHelper!!.language!!
        assertEquals(listOf(1, "English"), listOf(language.id, language.title))

        // the translation's juz list moves its own pages (the mushaf's lists are MushafTest's)
        val t = Host.next(main) as QuranTransPagesActivity
        click(root(t), R.id.filterIcon)
        click(root(t), R.id.juzaET)
        tap(root(dialog(t, TextChoicesFragment::class.java)), s("juza") + " 2")
        // Picking juz 2 moves the static pager of the translation screen to item 21.
        assertEquals(21, QuranTransPagesActivity.mPager!!.currentItem)
        assertEquals("2", text(t, R.id.juzaET))
    }
}
