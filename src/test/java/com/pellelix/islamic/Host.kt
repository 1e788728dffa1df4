package com.pellelix.islamic

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.pellelix.islamic.activities.MainActivity
import com.pellelix.islamic.stub.BackendStub
import org.robolectric.Robolectric
import retrofit2.Retrofit
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * The host's part in the tests and the start: what Android would do on a device (start the
 * activities and services the app asks for, deliver its main-thread messages, grant a permission
 * the user allows), with the backend stand-in answering the app's hosts.
 */
object Host {
    private var booted: Any? = null

    /** The app, with the content providers of its manifest created as Android does when the process starts. */
    val app: PellelixApplication
        get() = (RuntimeEnvironment.getApplication() as PellelixApplication).also { app ->
            if (booted === app) return@also
            booted = app
            // On a device java.vm.name is "Dalvik", and Retrofit then hands its callbacks to the main thread
            val vm = System.getProperty("java.vm.name")
            System.setProperty("java.vm.name", "Dalvik")
            Retrofit.Builder()
            System.setProperty("java.vm.name", vm)
            for (p in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers)
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(p.name) as Class<ContentProvider>).create(p)
        }
    private val services = ArrayList<Service>()

    fun online() = BackendStub.start()

    fun offline() = BackendStub.stop()

    /** The user allows the storage permission the app asks for. */
    fun allowStorage() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    /** Runs the main thread until [done] holds, letting network and io threads answer in between. */
    fun runUntil(timeoutMs: Long = 10000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            startServices()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** Lets [ms] of the app's clock pass (delayed posts), running what falls due. */
    fun advance(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    /** Starts the services the app asked for, as Android would. */
    fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val existing = services.firstOrNull { it.javaClass == cls }
            if (existing != null) existing.onStartCommand(intent, 0, 1)
            else services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get())
        }
    }

    fun <T : Service> service(cls: Class<T>): T? = services.filterIsInstance(cls).firstOrNull()

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup()

    /** Waits for the next activity the app starts and opens it, as Android would; null if none comes. */
    fun next(from: Activity, timeoutMs: Long = 10000): Activity? {
        var intent: Intent? = null
        runUntil(timeoutMs) { (shadowOf(from).nextStartedActivity ?: shadowOf(app).nextStartedActivity)?.also { intent = it } != null }
        val name = intent?.component?.className ?: return null
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get().also { runUntil(300) }
    }

    /** The start: the launcher activity of the manifest, run on through the splash to the main screen. */
    fun start(onScreen: (Activity) -> Unit = {}): Activity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        var activity: Activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        onScreen(activity)
        while (activity !is MainActivity) activity = (next(activity) ?: break).also(onScreen)
        return activity
    }

    /** The main screen, reached from the start with the backend up and the storage permission allowed. */
    fun main(): MainActivity {
        online()
        allowStorage()
        return start() as MainActivity
    }

    /** The texts a user sees on [root]. */
    fun texts(root: View): List<String> {
        if (!root.isShown) return emptyList()
        if (root is TextView) return listOf(root.text.toString()).filter { it.isNotBlank() }
        if (root !is ViewGroup) return emptyList()
        return (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** Taps the shown view with [text] under [root]. */
    fun tap(root: View, text: String) = find(root) { it is TextView && it.text.toString() == text && it.isShown }!!.performClick()

    fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }
}
