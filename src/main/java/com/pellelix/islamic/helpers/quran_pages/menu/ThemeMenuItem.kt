/*
 * Builds and wires the Quran page theme menu, where the reader picks colors for the background,
 * text, signs and ayah numbers. Each part can be set from four preset swatches or from a color
 * wheel. With a Dialog, every view is looked up inside that dialog and the menu opens at once;
 * without one, the activity's own views are bound and the theme image toggles the menu. Each
 * choice reloads the current user from PrefUtils, edits its Theme, saves it back and posts a
 * ThemeEvents on the default EventBus whose type names the changed part. It then closes the dialog
 * or the activity menu.
 */
package com.pellelix.islamic.helpers.quran_pages.menu

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.builder.ColorPickerDialogBuilder
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.activities.quran_pages.QuranTransPagesActivity
import com.pellelix.islamic.events.ThemeEvents
import com.pellelix.islamic.models.Theme
import com.pellelix.islamic.models.User
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.StringUtils

import org.greenrobot.eventbus.EventBus

/**
 * The constructor's dialog acts as the mode switch: when it is non-null, all view lookups and the
 * final close go through it instead of the activity.
 */
class ThemeMenuItem(
        private val ctx: BaseActivity,
        private var user: User?,
        dialog: Dialog?
) {

    /**
     * True while the menu is shown; the theme image's click listener reads it to decide between
     * opening and closing.
     */
    var themeMenuVisible = false
    private var themeMenu: LinearLayout? = null
    private var themeImg: ImageView? = null
    private var dialog: Dialog? = null

    init {
        if (dialog != null) {
            this.dialog = dialog
        } else {
            // Activity mode only; in dialog mode themeMenu stays null here, so the margin step
            // below is skipped.
            bindViews()
        }


        // For non-Arabic layouts the menu is pushed down by 135dp, converted to pixels. At density
        // 2.0 that is 270 px. A dialog's menu is bound later, by showThemeMenu, and keeps its place.
        if (themeMenu != null && ctx.language != "ar") {
            val px = (135 * ctx.resources.displayMetrics.density).toInt()

            var rp = themeMenu!!.layoutParams as ViewGroup.MarginLayoutParams
            rp.setMargins(0, px, 0, 0)
            themeMenu!!.layoutParams = rp
        }

        // Must run after the views are bound, because in activity mode it dereferences themeImg
        // straight away.
        handelListener()
    }

    /**
     * Resolves the four section labels from string keys through StringUtils; this runs only in
     * activity mode.
     */
    private fun bindViews() {
        themeMenu = ctx.findViewById(R.id.theme_menu_container)
        themeImg = ctx.findViewById(R.id.themeImg)

        ctx.findViewById<TextView>(R.id.ayahNumColorTV).text = StringUtils.getString(ctx, "ayah_num_color")
        ctx.findViewById<TextView>(R.id.SignsColorTV).text = StringUtils.getString(ctx, "signs_color")
        ctx.findViewById<TextView>(R.id.textColorTV).text = StringUtils.getString(ctx, "text_color")
        ctx.findViewById<TextView>(R.id.backgroundColorTV).text = StringUtils.getString(ctx, "background_color")
    }

    private fun handelListener() {

        // Swatch i of each row maps to entry i here. Backgrounds use backColorCodes, while signs,
        // numbers and titles share textColorCodes, so the second sign swatch stores "#B4834D".
        val backColorCodes = arrayOf("#FFFFFF", "#FFF5E0", "#FFE9BC", "#000000")
        val textColorCodes = arrayOf("#FFFFFF", "#B4834D", "#5A3A3A", "#000000")


        val colorElements: Array<View>
        val signsColorElements: Array<View>
        val numColorElements: Array<View>
        val titleColorElements: Array<View>

        val colorsPickers: Array<ImageView>

       if(dialog!=null){
           colorElements = arrayOf(dialog!!.findViewById(R.id.back_color1), dialog!!.findViewById(R.id.back_color2), dialog!!.findViewById(R.id.back_color3), dialog!!.findViewById(R.id.back_color4))
           signsColorElements = arrayOf(dialog!!.findViewById(R.id.sign_color1), dialog!!.findViewById(R.id.sign_color2), dialog!!.findViewById(R.id.sign_color3), dialog!!.findViewById(R.id.sign_color4))
           numColorElements = arrayOf(dialog!!.findViewById(R.id.number_color1), dialog!!.findViewById(R.id.number_color2), dialog!!.findViewById(R.id.number_color3), dialog!!.findViewById(R.id.number_color4))
           titleColorElements = arrayOf(dialog!!.findViewById(R.id.title_color1), dialog!!.findViewById(R.id.title_color2), dialog!!.findViewById(R.id.title_color3), dialog!!.findViewById(R.id.title_color4))

           // Picker order is background, title, sign, number; the click listener below branches on
           // this index.
           colorsPickers = arrayOf(dialog!!.findViewById(R.id.back_plus), dialog!!.findViewById(R.id.title_plus), dialog!!.findViewById(R.id.sign_plus), dialog!!.findViewById(R.id.number_plus))
           // Opening the menu here also binds themeMenu from the dialog, which the constructor
           // left null.
           showThemeMenu()

       }else{

           themeImg!!.setOnClickListener {

               if (themeMenuVisible) {
                   closeThemeMenu(true)
               } else {
                   showThemeMenu()
               }
           }




           // On start, paints the pager with the stored background, using the static pager of the
           // activity that matches the language; nothing happens if that pager is null.
           if (ctx.language == "ar") {
               if (QuranPagesActivity.mPager != null)
                   QuranPagesActivity.mPager!!.setBackgroundColor(Color.parseColor(user!!.theme!!.background))
           } else {
               if (QuranTransPagesActivity.mPager != null)
                   QuranTransPagesActivity.mPager!!.setBackgroundColor(Color.parseColor(user!!.theme!!.background))
           }
           colorElements = arrayOf(ctx.findViewById(R.id.back_color1), ctx.findViewById(R.id.back_color2), ctx.findViewById(R.id.back_color3), ctx.findViewById(R.id.back_color4))
           signsColorElements = arrayOf(ctx.findViewById(R.id.sign_color1), ctx.findViewById(R.id.sign_color2), ctx.findViewById(R.id.sign_color3), ctx.findViewById(R.id.sign_color4))
           numColorElements = arrayOf(ctx.findViewById(R.id.number_color1), ctx.findViewById(R.id.number_color2), ctx.findViewById(R.id.number_color3), ctx.findViewById(R.id.number_color4))
           titleColorElements = arrayOf(ctx.findViewById(R.id.title_color1), ctx.findViewById(R.id.title_color2), ctx.findViewById(R.id.title_color3), ctx.findViewById(R.id.title_color4))

           colorsPickers = arrayOf(ctx.findViewById(R.id.back_plus), ctx.findViewById(R.id.title_plus), ctx.findViewById(R.id.sign_plus), ctx.findViewById(R.id.number_plus))

       }

        for (i in colorsPickers.indices) {
            colorsPickers[i].setOnClickListener {

                // open the picker starting from the current color of the chosen part
                user = PrefUtils.getCurrentUser(ctx)
                // Index 0 seeds the wheel with the background, 1 with the title, 2 with the sign
                // and 3 with the number color.
                var theme = user!!.theme
                when (i) {
                    0 -> {
                        showColorPicker(theme!!.background, i, theme)
                    }
                    1 -> {
                        showColorPicker(theme!!.title, i, theme)

                    }
                    2 -> {
                        showColorPicker(theme!!.sign, i, theme)

                    }
                    3 -> {
                        showColorPicker(theme!!.number, i, theme)

                    }

                }
            }
        }


        // A single event object is shared by all swatch listeners, and each one sets type just
        // before posting: 0 for background, 1 for sign, 2 for number and 3 for title.
        val events = ThemeEvents()
        for (i in colorElements.indices) {
            colorElements[i].setOnClickListener {
                user = PrefUtils.getCurrentUser(ctx)
                var theme = user!!.theme

                // apply the background directly when not shown in a dialog
                if (dialog == null) {
                    if (ctx.language == "ar") {
                        if (QuranPagesActivity.mPager != null)
                            QuranPagesActivity.mPager!!.setBackgroundColor(Color.parseColor(backColorCodes[i]))
                    } else {
                        if (QuranTransPagesActivity.mPager != null)
                            QuranTransPagesActivity.mPager!!.setBackgroundColor(Color.parseColor(backColorCodes[i]))
                    }
                }
                // The swatch index picks the stored code; for example, the fourth background
                // swatch saves "#000000".
                theme!!.background = backColorCodes[i]
                user!!.theme = theme
                PrefUtils.setCurrentUser(user, ctx)
                events.type = 0


                EventBus.getDefault().post(events)
                closeTheme()
            }
        }


        // Iterates over colorElements' indices but reads signsColorElements; both rows hold four
        // views, so the ranges match. The number and title loops below follow the same rule.
        for (i in colorElements.indices) {
            signsColorElements[i].setOnClickListener {
                user = PrefUtils.getCurrentUser(ctx)

                var theme = user!!.theme
                theme!!.sign = textColorCodes[i]
                user!!.theme = theme
                PrefUtils.setCurrentUser(user, ctx)


                events.type = 1
                EventBus.getDefault().post(events)
                closeTheme()
            }
        }


        for (i in colorElements.indices) {
            numColorElements[i].setOnClickListener {
                user = PrefUtils.getCurrentUser(ctx)
                var theme = user!!.theme
                theme!!.number = textColorCodes[i]
                user!!.theme = theme
                PrefUtils.setCurrentUser(user, ctx)
                events.type = 2
                EventBus.getDefault().post(events)
                closeTheme()
            }
        }

        for (i in colorElements.indices) {
            titleColorElements[i].setOnClickListener {
                user = PrefUtils.getCurrentUser(ctx)
                var theme = user!!.theme
                theme!!.title = textColorCodes[i]
                user!!.theme = theme
                PrefUtils.setCurrentUser(user, ctx)
                events.type = 3
                EventBus.getDefault().post(events)
                closeTheme()
            }
        }


    }


    /**
     * open theme menu
     *
     */
    fun showThemeMenu() {
        ctx.closeMoshufMenuItems(1)
        themeMenuVisible = true
        // In dialog mode the container is looked up from the dialog on every call and shown
        // without animation; in activity mode it fades in only if it was bound.
        if(dialog!=null){
            themeMenu=dialog!!.findViewById(R.id.theme_menu_container)
           if(themeMenu!=null)
               themeMenu!!.visibility=View.VISIBLE
        }
        else if (themeMenu != null) ctx.fadeInAnimation(themeMenu!!)
    }


    /**
     * close theme menu
     *
     * @param anim
     */
    fun closeThemeMenu(anim: Boolean) {

        // themeMenu is dereferenced with !!, so this may only be called after the container has
        // been bound.
        themeMenuVisible = false
        themeMenu!!.visibility = View.GONE

        // With anim the activity's fade-out runs on the view; without it the view ends INVISIBLE
        // rather than GONE.
        if (anim) {
            ctx.fadeOutAnimation(themeMenu!!)
        } else {
            if (themeMenu != null) {
                themeMenu!!.visibility = View.INVISIBLE
            }
        }
    }





    /**
     * Opens a flower-style wheel seeded with currentColor, which must be a string that
     * Color.parseColor accepts. type is the picker index (0 background, 1 title, 2 sign, 3 number)
     * and also selects the dialog title.
     */
    private fun showColorPicker(currentColor: String?, type: Int, theme: Theme?) {
        var title = ""
        title = when (type) {
            0 -> "إختر لون الخلفية"
            1 -> "إختر لون النص"
            2 -> "إختر لون العلامات"
            3 -> "إختر لون رقم الآية"
            else -> "إختر لون "
        }

        ColorPickerDialogBuilder.with(ctx).setTitle(title)
                .initialColor(Color.parseColor(currentColor))
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER).density(12)
                .setOnColorSelectedListener { selectedColor -> }.setPositiveButton("موافق") { dialog, selectedColor, allColors ->
                    val hexColor: String = String.format("#%06X", 0xFFFFFF and selectedColor)
                    // hexColor, built just above, keeps only the RGB bits, so a selection of
                    // 0xFF336699 becomes "#336699".
                    val events = ThemeEvents()
                    // Maps the picker index to the swatch event types: title posts 3, sign posts 1
                    // and number posts 2. The picker order and the event numbering therefore
                    // differ.
                    when (type) {
                        0 -> {
                            events.type = 0
                            theme!!.background = hexColor
                            // Unlike the background swatches, the wheel paints the pager in both
                            // modes, using the selected int color directly.
                            if (ctx.language == "ar") {
                                try {
                                    //sometimes it will throw null pointer exception
                                    if (QuranPagesActivity.mPager != null)
                                        QuranPagesActivity.mPager!!.setBackgroundColor(selectedColor)
                                } catch (ex: NullPointerException) {

                                }
                            } else {
                                if (QuranTransPagesActivity.mPager != null)
                                    QuranTransPagesActivity.mPager!!.setBackgroundColor(selectedColor)
                            }

                        }

                        1 -> {
                            events.type = 3
                            theme!!.title = hexColor

                        }

                        2 -> {
                            events.type = 1
                            theme!!.sign = hexColor

                        }

                        3 -> {
                            events.type = 2
                            theme!!.number = hexColor


                        }


                    }

                    // Saves through the user field, which the picker button's listener reloaded
                    // just before opening this dialog.
                    user!!.theme = theme
                    PrefUtils.setCurrentUser(user, ctx)
                    EventBus.getDefault().post(events)

                    closeTheme()
                }.setNegativeButton("إلغاء") { dialog, which -> }.build().show()
    }

  /**
   * Finishes a selection: dismisses the dialog in dialog mode, otherwise asks the activity to
   * close its menu.
   */
  private  fun closeTheme(){
        if(dialog!=null)
            dialog!!.dismiss()
        else
            ctx.closeMoshufMenu()
    }
}
