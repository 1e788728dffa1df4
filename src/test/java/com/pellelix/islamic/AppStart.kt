package com.pellelix.islamic

import android.app.Activity
import com.pellelix.islamic.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches the launcher activity of the manifest as its host does, with the backend
 * stand-in up, lets it run on (splash, version check, main screen) and prints what each screen shows.
 * Run it alone with `tools/build.sh -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @After
    fun stop() = Host.offline()

    @Test
    fun start() {
        Host.online()
        Host.allowStorage()
        assertTrue(Host.start(::show) is MainActivity)
    }

    private fun show(activity: Activity) = println("== ${activity.javaClass.simpleName}: ${Host.texts(activity).joinToString(" | ")}")
}
