package com.pellelix.islamic

import android.app.Activity
import android.content.Intent
import com.pellelix.islamic.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: launches the launcher activity of the manifest as its host does, with the backend
 * stand-in up, lets it run on (splash, version check, main screen) and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Host.online()
        Host.allowStorage()
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        show(activity)
        while (activity !is MainActivity) {
            Host.runUntil { shadowOf(activity).nextStartedActivity?.also { shadowOf(activity).let { _ -> } }?.let { next = it; true } ?: false }
            val intent = next ?: break
            next = null
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            Host.runUntil(2000)
            show(activity)
        }
        assertTrue(activity is MainActivity)
    }

    private var next: Intent? = null

    @After
    fun stop() = Host.offline()

    private fun show(activity: Activity) = println("== ${activity.javaClass.simpleName}: ${Host.texts(activity).joinToString(" | ")}")
}
