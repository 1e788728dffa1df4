/*
 * Inflates every listed layout resource once, each as its own parameterized case, to catch layouts
 * whose views or theme attributes cannot be built. The runner calls layouts() for the list of
 * cases. It constructs the class with each pair of label and layout id, then runs inflates() on
 * that instance. No state is shared between cases, and a layout left out of the list is never
 * checked.
 */
package com.pellelix.islamic

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner

/** Each layout that the code inflates or sets inflates under the app's theme, its own and library views included. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class LayoutsInflateTest(@Suppress("unused") private val name: String, private val layout: Int) {

    /**
     * Passes when inflation returns a view and fails on any exception it throws. A view class that
     * cannot be built, a missing style attribute or a resource reference that does not resolve
     * shows up as that case failing.
     */
    @Test
    fun inflates() {
        // Wrapping the application in AppTheme_NoActionBar resolves the layout's theme attributes
        // and themed AppCompat and Material views against that theme, whatever theme the
        // application context itself carries.
        val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_NoActionBar)
        // A throwaway FrameLayout parent with attachToRoot false turns the root's layout_width and
        // layout_height into layout params, as inside a real parent, without adding the view to
        // anything.
        assertNotNull(LayoutInflater.from(ctx).inflate(layout, FrameLayout(ctx), false))
    }

    /**
     * Each entry is the pair the constructor takes, in its order: a label, then the R.layout id.
     * The label only names the case, so a wrong label still inflates the right id, and a new
     * layout is tested only once an entry is added here.
     */
    companion object {
        /**
         * JvmStatic makes layouts() a static method on the class, which is where the parameterized
         * runner looks for its Parameters method. The name pattern {0} labels each case with the
         * first array element, the layout's name.
         */
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun layouts(): List<Array<Any>> = listOf(
            arrayOf<Any>("activity_auth", R.layout.activity_auth),
            arrayOf<Any>("activity_azkar", R.layout.activity_azkar),
            arrayOf<Any>("activity_clips", R.layout.activity_clips),
            arrayOf<Any>("activity_conclusion", R.layout.activity_conclusion),
            arrayOf<Any>("activity_contact_us", R.layout.activity_contact_us),
            arrayOf<Any>("activity_main", R.layout.activity_main),
            arrayOf<Any>("activity_media", R.layout.activity_media),
            arrayOf<Any>("activity_quran_list", R.layout.activity_quran_list),
            arrayOf<Any>("activity_quran_pages", R.layout.activity_quran_pages),
            arrayOf<Any>("activity_quran_translation", R.layout.activity_quran_translation),
            arrayOf<Any>("activity_setting", R.layout.activity_setting),
            arrayOf<Any>("activity_splash", R.layout.activity_splash),
            arrayOf<Any>("activity_story", R.layout.activity_story),
            arrayOf<Any>("activity_tafser", R.layout.activity_tafser),
            arrayOf<Any>("activity_tahajud", R.layout.activity_tahajud),
            arrayOf<Any>("activity_video", R.layout.activity_video),
            arrayOf<Any>("activity_virtue", R.layout.activity_virtue),
            arrayOf<Any>("content_list", R.layout.content_list),
            arrayOf<Any>("dialog_alert", R.layout.dialog_alert),
            arrayOf<Any>("dialog_choose_shiekh", R.layout.dialog_choose_shiekh),
            arrayOf<Any>("dialog_progress", R.layout.dialog_progress),
            arrayOf<Any>("fragment_add_conclusion", R.layout.fragment_add_conclusion),
            arrayOf<Any>("fragment_azkar", R.layout.fragment_azkar),
            arrayOf<Any>("fragment_dialog_mark", R.layout.fragment_dialog_mark),
            arrayOf<Any>("fragment_glid", R.layout.fragment_glid),
            arrayOf<Any>("fragment_grid_option", R.layout.fragment_grid_option),
            arrayOf<Any>("fragment_mofsers", R.layout.fragment_mofsers),
            arrayOf<Any>("fragment_page_image", R.layout.fragment_page_image),
            arrayOf<Any>("fragment_profile", R.layout.fragment_profile),
            arrayOf<Any>("fragment_question", R.layout.fragment_question),
            arrayOf<Any>("fragment_quran_page", R.layout.fragment_quran_page),
            arrayOf<Any>("fragment_quran_translation", R.layout.fragment_quran_translation),
            arrayOf<Any>("fragment_search", R.layout.fragment_search),
            arrayOf<Any>("fragment_start", R.layout.fragment_start),
            arrayOf<Any>("fragment_story_page", R.layout.fragment_story_page),
            arrayOf<Any>("fragment_tafser", R.layout.fragment_tafser),
            arrayOf<Any>("fragment_test", R.layout.fragment_test),
            arrayOf<Any>("fragment_werd", R.layout.fragment_werd),
            arrayOf<Any>("item_main", R.layout.item_main),
            arrayOf<Any>("item_menu_nav", R.layout.item_menu_nav),
            arrayOf<Any>("item_menu_theme", R.layout.item_menu_theme),
            arrayOf<Any>("item_moshuf", R.layout.item_moshuf),
            arrayOf<Any>("row_audio", R.layout.row_audio),
            arrayOf<Any>("row_ayah", R.layout.row_ayah),
            arrayOf<Any>("row_ayah_result", R.layout.row_ayah_result),
            arrayOf<Any>("row_ayah_result2", R.layout.row_ayah_result2),
            arrayOf<Any>("row_button", R.layout.row_button),
            arrayOf<Any>("row_competition", R.layout.row_competition),
            arrayOf<Any>("row_conclusion", R.layout.row_conclusion),
            arrayOf<Any>("row_line", R.layout.row_line),
            arrayOf<Any>("row_mark", R.layout.row_mark),
            arrayOf<Any>("row_mofser", R.layout.row_mofser),
            arrayOf<Any>("row_page_image", R.layout.row_page_image),
            arrayOf<Any>("row_recitation", R.layout.row_recitation),
            arrayOf<Any>("row_search_result", R.layout.row_search_result),
            arrayOf<Any>("row_setting", R.layout.row_setting),
            arrayOf<Any>("row_site", R.layout.row_site),
            arrayOf<Any>("row_sura", R.layout.row_sura),
            arrayOf<Any>("row_text", R.layout.row_text),
            arrayOf<Any>("row_text2", R.layout.row_text2),
            arrayOf<Any>("row_translation", R.layout.row_translation),
            arrayOf<Any>("row_user", R.layout.row_user),
            arrayOf<Any>("row_vedio", R.layout.row_vedio)
        )
    }
}
