package com.pellelix.islamic.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.pellelix.islamic.R
import com.pellelix.islamic.fragments.setting.SettingListFragment
import com.pellelix.islamic.models.AzkarCategory
import com.pellelix.islamic.models.Language
import com.pellelix.islamic.models.Media
import com.pellelix.islamic.models.Mofser
import com.pellelix.islamic.models.Recitation
import com.pellelix.islamic.models.Story

/**
 * Settings screen: SettingListFragment in settingFrame, and each row's screen over it. The lists
 * the download screens fetch are kept here, so going back and forth does not fetch them again.
 */
class SettingActivity : BaseActivity() {

    var recitorsAyah: ArrayList<Recitation>? = null
    var azkarCategorys: ArrayList<AzkarCategory>? = null
    var mofsers: ArrayList<Mofser>? = null
    var stories: ArrayList<Story>? = null
    var recitors: ArrayList<Media>? = null
    var languages: ArrayList<Language>? = null

    private var toolbar: Toolbar? = null
    private var headerTxt: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // The theme row's menu reads the language of its host.
        language = "ar"
        toolbar = findViewById(R.id.toolbar)
        headerTxt = findViewById(R.id.headerTxt)
        // The list is not on the back stack, so Back from it finishes the screen.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settingFrame, SettingListFragment(), SettingListFragment.name.SETTING_LIST_FRAGMENT)
                .commit()
        }
    }

    /**
     * Shows the toolbar with this title. Screens with their own header hide it with hideToolbar.
     */
    fun setHeader(title: String) {
        toolbar?.visibility = View.VISIBLE
        headerTxt?.text = title
    }

    fun hideToolbar() {
        toolbar?.visibility = View.GONE
    }
}
