/*
 * Drives the mark submenu: a toggle image fades it in or out, and two entries record the user's
 * current ayah in the database as read or as a memory value, then show a MarkDialogFragment of
 * type "read" or "memory". Marking as read also asks the page's details view to update its mark,
 * choosing the activity class from the language. Property initializers run before the init block,
 * so databaseAccess exists when listeners are attached. bindViews must run before handelListener
 * because the listeners use the views with !!.
 */
package com.pellelix.islamic.helpers.quran_pages.menu

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.quran_pages.QuranPagesActivity
import com.pellelix.islamic.activities.quran_pages.QuranTransPagesActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.fragments.dialog.MarkDialogFragment
import com.pellelix.islamic.models.Ayah
import com.pellelix.islamic.models.User
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.StringUtils

class MarkMenuItem(private val ctx: BaseActivity) {
    var markMenuVisible = false
    private var markImg: ImageView? = null
    private var markReadLayout: FrameLayout? = null
    private var markMemoriesLayout: FrameLayout? = null
    private var markMenu: LinearLayout? = null
    /**
     * Shared by both write paths; each write opens the database, records one value for the ayah id
     * and closes it again.
     */
    private val databaseAccess = DatabaseAccess.getInstance(ctx, null)
    private var user: User? = null

    init {
        bindViews()
        initViews()
        handelListener()
    }

    private fun initViews() {
        val markMemoriesTV = ctx.findViewById<TextView>(R.id.markMemoriesTV)
        val markReadTV = ctx.findViewById<TextView>(R.id.markReadTV)

        markMemoriesTV.text = StringUtils.getString(ctx, "mark_memories")
        markReadTV.text = StringUtils.getString(ctx, "mark_read")
    }

    private fun handelListener() {

        markImg!!.setOnClickListener {
            if (markMenuVisible) {
                closeMarkMenu(true)
            } else {
                showMarkMenu()
            }
        }

        markReadLayout!!.setOnClickListener {
            addAyahToReadMark()
            // Only "ar" and "en" update the details view, casting ctx to QuranPagesActivity or
            // QuranTransPagesActivity; with any other language the mark is stored but the view is
            // not updated.
            if (ctx.language == "ar") {
                (ctx as QuranPagesActivity).pagerUI?.detailsUI?.changeMark(true)
            } else if (ctx.language == "en") {
                (ctx as QuranTransPagesActivity).pagerUI?.detailsUI?.changeMark(true)
            }
        }

        markMemoriesLayout!!.setOnClickListener {
            // Reads the user again at click time, so the ayah saved most recently in preferences
            // is the one marked.
            user = PrefUtils.getCurrentUser(ctx)
            val ayah: Ayah? = user!!.ayah
            databaseAccess.open()
            databaseAccess.addMemoriesValue(ayah!!.id)
            databaseAccess.close()

            val dialogFragment = MarkDialogFragment()
            val arguments = Bundle()
            arguments.putString("type", "memory")
            dialogFragment.setArguments(arguments)
            dialogFragment.show(ctx.supportFragmentManager, "MarkDialogFragment")

        }

    }

    /**
     * Public so it can be called outside the menu. It reads the current user and requires a saved
     * ayah, since the !! throws otherwise. It then adds a read value for that ayah's id and shows
     * the read dialog, leaving any view update to the caller, as the read listener above does.
     */
    fun addAyahToReadMark() {
        user = PrefUtils.getCurrentUser(ctx)
        val ayah: Ayah? = user!!.ayah
        databaseAccess.open()
        databaseAccess.addReadValue(ayah!!.id)
        databaseAccess.close()
        val dialogFragment = MarkDialogFragment()
        val arguments = Bundle()
        arguments.putString("type", "read")
        dialogFragment.setArguments(arguments)
        dialogFragment.show(ctx.supportFragmentManager, "MarkDialogFragment")
    }

    @Suppress("DEPRECATION")
    private fun bindViews() {
        markImg = ctx.findViewById(R.id.markImg)
        markReadLayout = ctx.findViewById(R.id.markReadLayout)
        markMemoriesLayout = ctx.findViewById(R.id.markMemoriesLayout)
        markMenu = ctx.findViewById(R.id.markMenu)
    }

    /**
     * Resets markMenuVisible in both branches; only the animated branch tolerates an unbound
     * markMenu.
     */
    fun closeMarkMenu(anim: Boolean) {
        markMenuVisible = false
        if (anim) {
            markMenu?.let { ctx.fadeOutAnimation(it) }
        } else {
            markMenu!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Passes 5 to the activity's closeMoshufMenuItems, then sets the flag and fades the menu in.
     */
    private fun showMarkMenu() {
        ctx.closeMoshufMenuItems(5)
        markMenuVisible = true
        markMenu?.let { ctx.fadeInAnimation(it) }
    }
}
