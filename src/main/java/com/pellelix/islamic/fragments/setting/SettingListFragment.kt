/*
 * Shows the settings screen as a vertical list built from the "setting_values" string array, with
 * each row's behaviour chosen by its position. initViews sets the SettingActivity header and
 * connects the RecyclerView to the inner MainSettingAdapter, which does all per-row work at bind
 * time. Row 1 carries a switch that saves the current user's screenOn flag through PrefUtils. Rows
 * 0, 3, 4 and 5 open other fragments through launchFragment, and row 2 opens a theme dialog. The
 * adapter is an inner class so it can reach the fragment's activity and context.
 */
package com.pellelix.islamic.fragments.setting

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.Switch

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pellelix.islamic.R
import com.pellelix.islamic.activities.SettingActivity
import com.pellelix.islamic.adapters.SettingAdapter
import com.pellelix.islamic.fragments.SettingFragment
import com.pellelix.islamic.fragments.dialog.LanguagesFragment
import com.pellelix.islamic.fragments.dialog.MofserDialogFragment
import com.pellelix.islamic.fragments.dialog.RecDialogFragment
import com.pellelix.islamic.fragments.setting.download.DownloadListFragment
import com.pellelix.islamic.helpers.quran_pages.menu.ThemeMenuItem
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.StringUtils

class SettingListFragment : SettingFragment() {

    /**
     * The header call casts activity to SettingActivity, so this fragment must be hosted by that
     * activity.
     */
    override fun initViews() {
        super.initViews()
        (activity as SettingActivity).setHeader(StringUtils.getString(requireContext(), "setting"))
        val myRV = view?.findViewById<RecyclerView>(R.id.myRV)
        myRV?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // The order of "setting_values" must match the position checks in MainSettingAdapter,
        // because rows are identified only by index.
        myRV?.adapter = MainSettingAdapter(
                StringUtils.getStringArray(requireContext(),"setting_values")
        )
    }

    /**
     * This tag is passed as the origin to every launchFragment call made from this list.
     */
    object name {
        const val SETTING_LIST_FRAGMENT = "SettingListFragment"
    }

    inner class MainSettingAdapter(settingItems:Array<String>) : SettingAdapter(settingItems) {

        override fun onBindViewHolder(holder: SettingHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            with(holder.itemView) {
                val settingSwitch = findViewById<Switch>(R.id.settingSwitch)
                // Visibility is set in both branches because holders are reused, so a holder that
                // once showed row 1 must hide its switch again.
                if (position == 1) {
                    settingSwitch.visibility = View.VISIBLE
                    val currentUser = PrefUtils.getCurrentUser(activity!!)
                    settingSwitch.isChecked = currentUser?.screenOn!!
                    // The listener captures the user read at bind time, changes only screenOn and
                    // saves the whole user object back.
                    settingSwitch.setOnCheckedChangeListener { _, isChecked ->
                        currentUser.apply {
                            screenOn = isChecked
                            PrefUtils.setCurrentUser(this, activity!!)
                        }
                    }
                } else {
                    settingSwitch.visibility = View.INVISIBLE
                }
                setOnClickListener {
                    // Positions not listed, including row 1, fall through this when, so tapping
                    // them does nothing.
                    when (position) {
                        0 -> launchFragment(DownloadListFragment(), name.SETTING_LIST_FRAGMENT, DownloadListFragment.name.DOWNLOAD_LIST_FRAGMENT)
                        2 -> themePopup()
                        3 -> launchFragment(MofserDialogFragment(), name.SETTING_LIST_FRAGMENT, MofserDialogFragment.TAG_MOFSERS)
                        4 -> {
                            // The dialog receives "rec_type" 1 in its arguments before it is
                            // launched.
                            val fragment = RecDialogFragment().apply {
                                arguments = Bundle().apply { putInt("rec_type", 1) }
                            }
                            launchFragment(fragment, name.SETTING_LIST_FRAGMENT, RecDialogFragment.TAG_RECITATIONS)
                        }
                        5 -> launchFragment(LanguagesFragment(), name.SETTING_LIST_FRAGMENT, LanguagesFragment.TAG_LANGUAGES)
                    }
                }
            }
        }

        /**
         * Builds a full-width, title-less dialog with a transparent window background. The margin
         * on themeMenu keeps its edges clear of the screen. ThemeMenuItem receives the activity,
         * the current user and the dialog, and show is called only after that setup.
         */
        private fun themePopup() {
            val dialog = Dialog(activity!!)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.item_menu_theme)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val theme_menu = dialog.findViewById<LinearLayout>(R.id.themeMenu)
            val margin = context?.resources?.getDimensionPixelSize(R.dimen.margin_s3)
            val params = theme_menu.layoutParams as ViewGroup.MarginLayoutParams
            // The same margin_s3 size is applied to all four sides.
            params.setMargins(margin!!, margin, margin, margin)
            theme_menu?.layoutParams = params
            val currentUser = PrefUtils.getCurrentUser(activity)
            ThemeMenuItem(activity as SettingActivity, currentUser, dialog)
            dialog.show()
        }

    }
}
