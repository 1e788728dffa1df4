package com.pellelix.islamic.texts

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.pellelix.islamic.Host
import com.pellelix.islamic.activities.MainActivity
import com.pellelix.islamic.utils.DownloadUtils
import com.pellelix.islamic.utils.StringUtils
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The user's steps on the texts screens, and the files the download job leaves. */
object Steps {
    fun s(key: String) = StringUtils.getString(Host.app, key)

    fun root(a: Activity): View = a.window.decorView

    fun root(f: DialogFragment): View = f.requireDialog().window!!.decorView

    /** The main screen with no downloads left by an earlier test. */
    fun main(): MainActivity {
        File(DownloadUtils.USER_STORAGE_PATH).deleteRecursively()
        return Host.main()
    }

    /** Taps the item showing [text] of the grid that holds it. */
    fun tapItem(root: View, text: String) {
        val item = Host.find(root) { it is TextView && it.text.toString() == text && it.isShown }!!
        var grid = item.parent as View
        while (grid !is AdapterView<*>) grid = grid.parent as View
        grid.performItemClick(item, grid.getPositionForView(item), 0)
        Host.runUntil(200)
    }

    /** Taps the nearest clickable view holding the shown text [text] (whole, else a part of it). */
    fun tap(root: View, text: String) {
        val shown = { v: View -> v is TextView && v !is EditText && v.isShown }
        var v: View = Host.find(root) { shown(it) && (it as TextView).text.toString() == text }
            ?: Host.find(root) { shown(it) && (it as TextView).text.toString().contains(text) }
            ?: throw AssertionError("no \"$text\" in ${Host.texts(root)}")
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        Host.runUntil(200)
    }

    fun click(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        Host.runUntil(200)
    }

    /** Types [text] into the field [id] and presses the keyboard's search key. */
    fun search(root: View, id: Int, text: String) {
        val et = root.findViewById<EditText>(id)
        et.setText(text)
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Host.runUntil(200)
    }

    /** The dialog of class [cls] open on [a]. */
    fun <T : DialogFragment> dialog(a: FragmentActivity, cls: Class<T>): T =
        a.supportFragmentManager.fragments.filterIsInstance(cls).last { it.dialog?.isShowing == true }

    /** The texts shown under [root], with every row of its lists as the user scrolls to it. */
    fun seen(root: View): List<String> = if (root.isShown) visible(root) else emptyList()

    /** Row [i] of the list [rv] as its adapter shows it. */
    fun row(rv: RecyclerView, i: Int): View {
        @Suppress("UNCHECKED_CAST")
        val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return a.createViewHolder(rv, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView
    }

    private fun visible(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is RecyclerView -> (0 until (v.adapter?.itemCount ?: 0)).flatMap { visible(row(v, it)) }
        v is ViewGroup -> (0 until v.childCount).flatMap { visible(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits until a text holding [part] shows under [root]; fails with what shows otherwise. */
    fun shows(root: View, part: String) =
        assertTrue("\"$part\" in ${seen(root)}", Host.runUntil(5000) { seen(root).any { it.contains(part) } })

    fun count(root: View, part: String) = seen(root).count { it.contains(part) }

    /** Puts the stand-in's database [kind]/[name] where the download job writes it: [dir]/[file]. */
    fun downloaded(kind: String, name: String, dir: String, file: String = name) {
        File(dir).mkdirs()
        File("stubs/server/data/DownloadData/$kind/$name").copyTo(File(dir, file), true)
    }

    /** The text [a] handed to the share chooser. */
    fun shared(a: Activity): String? {
        val chooser = shadowOf(a).nextStartedActivity ?: return null
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)
    }
}
