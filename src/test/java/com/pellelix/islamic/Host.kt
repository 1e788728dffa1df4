package com.pellelix.islamic

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioTrack
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.robolectric.RuntimeEnvironment
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.activities.MainActivity
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.stub.BackendStub
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import retrofit2.Retrofit
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.nio.ByteBuffer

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
            // a new process: no services of an earlier test run, a new EventBus without their
            // subscribers, and the database opened anew in this app's files
            services.clear()
            EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
            DatabaseAccess::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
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

    /** The backend up. Its server sends each reply at once (TCP_NODELAY), not ~40 ms later as Nagle's delay would on loopback. */
    fun online() {
        System.setProperty("sun.net.httpserver.nodelay", "true")
        BackendStub.start()
    }

    fun offline() = BackendStub.stop()

    /** No network: the device reports no active network (Tools.isNetworkOnline), and the backend is down. */
    fun noNetwork() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        offline()
    }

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

    /**
     * Starts the services the app asked for and ends those stopped (stopService, stopSelf), as
     * Android would; the running ones are listed by ActivityManager.getRunningServices.
     */
    fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services.filter { it.javaClass.name == intent.component?.className }.forEach { services.remove(it); it.onDestroy() }
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val existing = services.firstOrNull { it.javaClass == cls }
            if (existing != null) existing.onStartCommand(intent, 0, 1)
            else services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get())
        }
        services.filter { shadowOf(it).isStoppedBySelf }.forEach { services.remove(it); it.onDestroy() }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(services.map { s ->
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, s.javaClass) } })
    }

    /**
     * Runs the main thread with the app's clock going [stepMs] a turn (players, delayed posts), until [done] holds;
     * the real-time limit only ends a test that hangs.
     */
    fun runClock(timeoutMs: Long = 120000, stepMs: Long = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            advance(stepMs)
            startServices()
            if (done()) return true
            Thread.sleep(2)
        }
        return done()
    }

    /**
     * An mp3 decoder, as a device has one, that ExoPlayer's audio renderer finds through
     * MediaCodecList: each mp3 frame it is given comes out as that frame's length of silence.
     */
    fun decoders() {
        val name = "host.audio.mpeg.decoder"
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setProfileLevels(arrayOf())
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") }).build()).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(16384, 16384, object : ShadowMediaCodec.CodecConfig.Codec {
            var frameBytes = 0
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                val samples = if (format.getInteger(MediaFormat.KEY_SAMPLE_RATE) >= 32000) 1152 else 576
                frameBytes = samples * 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            }

            override fun process(input: ByteBuffer, output: ByteBuffer) {
                if (input.hasRemaining()) output.put(ByteArray(frameBytes))
            }
        }))
    }

    fun <T : Service> service(cls: Class<T>): T? = services.filterIsInstance(cls).firstOrNull()

    /**
     * The end of a test: the services still running end as when the app's process ends, and their players with them
     * (onDestroy releases them); a player left on would go on playing and loading into the next test.
     */
    fun stopServices() {
        services.toList().forEach { services.remove(it); it.onDestroy() }
    }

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
        closeLanguageList(activity)
        while (activity !is MainActivity) activity = (next(activity) ?: break).also(onScreen)
        return activity
    }

    /**
     * The splash's app-language list of the first run: once the version check has answered, the
     * user closes it (Arabic stays) and the splash goes on after its delay.
     */
    private fun closeLanguageList(splash: Activity) {
        val list = (splash as? FragmentActivity)?.supportFragmentManager?.findFragmentByTag("app_language") as? DialogFragment ?: return
        runUntil { splash.findViewById<View>(R.id.rePb).visibility != View.VISIBLE }
        advance(1000) // offline the splash has gone on by now
        if (splash.isFinishing) return
        list.requireDialog().findViewById<View>(R.id.closeImg).performClick()
        runUntil(100)
        advance(1000)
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

    /** The message of the app's alert (BaseActivity.showAlert) shown on [act]; null while none shows. */
    fun alert(act: BaseActivity) = act.popup?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.messageTV)?.text?.toString()

    /** The nearest clickable view holding the text [text] under [root] (shown, unless [shown] is false): the text itself, or the row or tile around it. */
    fun row(root: View, text: String, shown: Boolean = true): View {
        var v: View = find(root) { it is TextView && it.text.toString() == text && (it.isShown || !shown) } ?: error("\"$text\" not in ${texts(root)}")
        while (!v.hasOnClickListeners()) v = v.parent as View
        return v
    }

    fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }
}

/**
 * The device's AudioTrack, for the tests that play audio (`@Config(shadows = [HostAudioTrack::class])`,
 * with Host.decoders()): the frames written to it play out in the app's time, not at once.
 */
@Implements(AudioTrack::class)
class HostAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0L
    private var since = 0L

    @Implementation
    override fun play() {
        super.play()
        since = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun flush() {
        super.flush()
        played = 0
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - since) * track.sampleRate / 1000
        since = now
        played = minOf(played, super.getPlaybackHeadPosition().toLong())
        return played.toInt()
    }
}
