package com.pellelix.islamic.shell

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pellelix.islamic.Host
import com.pellelix.islamic.stub.BackendStub
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files
import java.nio.file.Paths

/** What the shell's tests share: taps as a user makes them, and what a tap opened. */
internal object Ui {
    /** Taps the shown text [text] where it listens: the text itself, or the row or tile around it. */
    fun tap(root: View, text: String) {
        Host.row(root, text).performClick()
    }

    /** The next activity [from] starts (not opened). */
    fun started(from: Activity): Intent? {
        var intent: Intent? = null
        Host.runUntil(5000) { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
        return intent
    }

    fun name(intent: Intent?) = intent?.component?.className?.substringAfterLast('.')

    /** The dialog fragment [activity] shows under [tag], once shown. */
    fun shown(activity: FragmentActivity, tag: String): DialogFragment? {
        Host.runUntil(5000) { (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.isShowing == true }
        return activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
    }

    fun root(dialog: DialogFragment): View = dialog.requireDialog().window!!.decorView

    /** The backend stand-in answering from its data with app.json changed by [edit]. */
    fun backendWith(edit: (JsonObject) -> Unit) {
        val data = Paths.get(System.getProperty("backend.stub.data", "stubs/server/data")).toAbsolutePath()
        val dir = Files.createTempDirectory("backend-data")
        Files.list(data).forEach { if (it.fileName.toString() != "app.json") Files.createSymbolicLink(dir.resolve(it.fileName), it) }
        val app = JsonParser.parseString(String(Files.readAllBytes(data.resolve("app.json")), Charsets.UTF_8)).asJsonObject
        edit(app)
        Files.write(dir.resolve("app.json"), app.toString().toByteArray(Charsets.UTF_8))
        BackendStub.start(dir)
    }
}
