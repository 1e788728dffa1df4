/*
 * Runs audio playback in an Android service that other classes can extend, around one ExoPlayer
 * instance. onCreate builds the player, registers this service as its listener, loads the current
 * user and database access, and registers with EventBus. Player state callbacks are turned into
 * BufferEvent posts, and a self-rescheduling runnable publishes MediaEvent progress.
 * pushNotification attaches a media notification that moves the service to the foreground. stopMP
 * releases the player and sets mp to null, so every later call that checks mp for null does
 * nothing until initMediaPlayer runs again.
 */
package com.pellelix.islamic.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.pellelix.islamic.R
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.events.BufferEvent
import com.pellelix.islamic.events.MediaEvent
import com.pellelix.islamic.models.User
import com.pellelix.islamic.preferences.PrefUtils
import com.pellelix.islamic.utils.StringUtils
import org.greenrobot.eventbus.EventBus

open class AudioService : Service(), Player.Listener {
    //fields
    protected val handler = Handler()
    protected var ctx: Context? = null
    protected var mp: SimpleExoPlayer? = null
    /**
     * Once posted to handler, this keeps rescheduling itself every 1000 ms, whatever the type,
     * until stopMedia clears the handler's callbacks. It publishes progress only for the
     * "sura_audio", "tafser_audio" and "clips" types.
     */
    protected val runnable: Runnable = object : Runnable {
        override fun run() {
            if (type == "sura_audio" || type == "tafser_audio" || type == "clips") {
                if (curMediaEvent != null) {
                    curMediaEvent!!.currentTime = mp!!.currentPosition
                }
                if (curMediaEvent != null) {
                    curMediaEvent!!.totalTime = mp!!.duration
                }
                if (curMediaEvent != null) {
                    // currentPeriodIndex is the playlist index. DescriptionAdapter uses the same
                    // index into curMediaEvent.tracks to build the notification title.
                    curMediaEvent!!.position = mp!!.currentPeriodIndex
                }
                if (curMediaEvent != null) {
                    curMediaEvent!!.action = "progress"
                }
                EventBus.getDefault().post(curMediaEvent)
            }
            handler.postDelayed(this, 1000)
        }
    }
    /**
     * The runnable, stopMedia and DescriptionAdapter all read and change this shared event, so
     * changes made in one place appear in the others.
     */
    protected var curMediaEvent: MediaEvent? = null
    protected var databaseAccess: DatabaseAccess? = null
    @JvmField
    protected var user: User? = null
    @JvmField
    protected var recType = 0
    protected var playerNotificationManager: PlayerNotificationManager? = null
    /**
     * Set only through saveType. It decides whether progress is published and whether the
     * notification gets a sura title.
     */
    protected var type: String? = null
    @JvmField
    protected var isLoop = false
    @JvmField
    protected var loop = 1
    protected var loopPlayList = 1

    protected fun setUser(user: User?) {
        this.user = user
    }

    protected fun setRecType(recType: Int) {
        this.recType = recType
    }

    /**
     * true marks a loop change, so the playlist is rebuilt on the next track change.
     */
    protected fun setLoop(isLoop: Boolean) {
        this.isLoop = isLoop
    }

    protected fun setLoop(loop: Int) {
        this.loop = loop
    }

    override fun onCreate() {
        ctx = this
        initMediaPlayer()
        user = PrefUtils.getCurrentUser(ctx)

        databaseAccess = DatabaseAccess.getInstance(ctx!!, null)
        super.onCreate()
        EventBus.getDefault().register(this)
    }

    protected fun initMediaPlayer() {
        mp = SimpleExoPlayer.Builder(this).build()
        if (mp != null) {
            mp!!.addListener(this)
        }
    }

    /**
     * Returns true only when the extras contain both "play" and "type" keys and "play" holds the
     * exact text "play". For example, play="pause" or a missing "type" key gives false, and so do
     * no extras at all.
     */
    protected fun getPlay(intent: Intent): Boolean {
        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey("play") && extras.containsKey("type")) {
                return if (extras.getString("play") == ("play")) {
                    true
                } else false
            }
        }
        return false
    }

    /**
     * Re-reads the user from preferences before writing, so the stored user is updated rather than
     * replaced by a stale copy. The type is kept as the user's media-run value and saved back.
     */
    protected fun saveType(stype: String) {
        type = stype
        user = PrefUtils.getCurrentUser(ctx)
        if (user != null) {
            user!!.setMediaRun(type)
        }
        PrefUtils.setCurrentUser(user, ctx)
    }

    /**
     * Unregistering first stops EventBus delivery while the player is being torn down. Afterwards
     * the text "null" is saved as the media-run value.
     */
    override fun onDestroy() {
        Log.d(tag.TAG_EXO_PLAYER, "onDestroy()")
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        stopMP()
        saveType("null")
        PrefUtils.setCurrentUser(user, ctx)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Setting playWhenReady to false pauses playback but keeps the player and its position, so
     * startPlayer can resume from the same point.
     */
    protected fun pausePlayer() {
        if (mp != null) {
            mp!!.playWhenReady = false
        }
        if (mp != null) {
            mp!!.playbackState
        }
    }

    protected fun startPlayer() {
        if (mp != null) {
            mp!!.playWhenReady = true
        }
        if (mp != null) {
            mp!!.playbackState
        }
    }

    /**
     * The listener is removed before release, so teardown sends no further state callbacks to this
     * service. A NullPointerException from detaching the notification manager is ignored.
     */
    protected fun stopMP() {
        if (mp != null) {
            mp!!.removeListener(this)
        }
        if (mp != null) {
            mp!!.stop()
        }
        if (mp != null) {
            mp!!.release()
        }
        if (mp != null) {
            mp!!.playWhenReady = false
        }
        mp = null
        try {
            if (playerNotificationManager != null) {
                playerNotificationManager!!.setPlayer(null)
            }
        } catch (e: NullPointerException) {
        }
    }

    /**
     * Posts isBuffer=true while ExoPlayer is buffering. ready() posts the matching false.
     */
    private fun buffering() {
        val bufferEvent = BufferEvent()
        bufferEvent.isBuffer = true
        EventBus.getDefault().post(bufferEvent)
    }

    /**
     * Streams the URL through an HTTP data source. buildMediaSourceOffline uses
     * DefaultDataSourceFactory, which can also read local files and content URIs.
     * "Exoplayer-local" is passed as the user agent.
     */
    protected fun buildMediaSource(url: String): MediaSource {
        val uri = Uri.parse(url)
        val mediaItem = MediaItem.fromUri(uri)
        return ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory())
                .createMediaSource(mediaItem)
    }

    protected fun buildMediaSourceOffline(url: String): MediaSource {
        val uri = Uri.parse(url)
        val mediaItem = MediaItem.fromUri(uri)
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(this, "Exoplayer-local")
        return ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem)
    }

    /**
     * The channel id must match the id given to PlayerNotificationManager.Builder in
     * pushNotification. Creating an existing channel again has no effect.
     */
    private fun createNotificationChannel() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val description = getString(R.string.channel_description)
            val channel = NotificationChannel("com.pellelix.islamic.services", name, NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = description
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    object tag {
        //debug tags
        const val TAG_EXO_PLAYER = "exooo11"
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        Log.d(tag.TAG_EXO_PLAYER, "onTimelineChanged")
    }

    override fun onTracksChanged(tracks: Tracks) {
        super.onTracksChanged(tracks)
        Log.d(tag.TAG_EXO_PLAYER, "onTracksChanged")
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        Log.d(tag.TAG_EXO_PLAYER, "onLoadingChanged")
    }

    /**
     * Only the buffering and ready states produce events. Ended and idle are ignored, so nothing
     * is posted when a track list finishes.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        Log.d(tag.TAG_EXO_PLAYER, playbackState.toString())
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                Log.d(tag.TAG_EXO_PLAYER + "55", "STATE_BUFFERING")
                buffering()
            }
            Player.STATE_ENDED -> {
            }
            Player.STATE_IDLE -> {
            }
            Player.STATE_READY -> {
                Log.d(tag.TAG_EXO_PLAYER + "55", "STATE_READY")
                ready()
            }
            else -> {
            }
        }
    }

    protected fun ready() {
        val bufferEvent = BufferEvent()
        bufferEvent.isBuffer = false
        EventBus.getDefault().post(bufferEvent)
    }

    override fun onRepeatModeChanged(repeatMode: Int) {}
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        Log.d(tag.TAG_EXO_PLAYER, "shuffleModeEnabled")
    }

    /**
     * Only errorCode 1 triggers a rebuild: the player is released and a new one is created with
     * this listener attached. Any other error leaves the current player unchanged.
     */
    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        if (error.errorCode == 1) {
            stopMP()
            initMediaPlayer()
        }
    }

    /**
     * Clearing all handler callbacks stops the progress runnable before the final "stop" event is
     * posted. stopSelf then leads to onDestroy, which releases the player.
     */
    protected fun stopMedia() {
        handler.removeCallbacksAndMessages(null)
        if (null != curMediaEvent) {
            curMediaEvent!!.action = "stop"
        }
        EventBus.getDefault().post(curMediaEvent)
        stopSelf()
    }

    override fun onPositionDiscontinuity(reason: Int) {
        Log.d(tag.TAG_EXO_PLAYER, "onPositionDiscontinuity")
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        Log.d(tag.TAG_EXO_PLAYER, "onPlaybackParametersChanged")
    }

    /**
     * The channel must exist before the manager posts its notification with id 102. The manager
     * starts posting once setPlayer gives it mp, so this must run after initMediaPlayer.
     */
    protected fun pushNotification() {
        createNotificationChannel()
        playerNotificationManager = PlayerNotificationManager.Builder(
                this, 102,"com.pellelix.islamic.services", DescriptionAdapter())
                .setNotificationListener(object : PlayerNotificationManager.NotificationListener {
                    // Each posted notification promotes the service to the foreground. On API 33
                    // and above, the media-playback service type is passed as well.
                    override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
                        super.onNotificationPosted(notificationId, notification, ongoing)
                        if (Build.VERSION.SDK_INT >= 33) {
                            startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                        } else {
                            startForeground(notificationId, notification)
                        }
                    }

                    // When the notification is cancelled, including when the user dismisses it,
                    // the service stops itself.
                    override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                        super.onNotificationCancelled(notificationId, dismissedByUser)
                        stopSelf()
                    }
                })
                .build()
        if (playerNotificationManager != null) {
            playerNotificationManager!!.setPlayer(mp)
        }
        if (playerNotificationManager != null) {
            playerNotificationManager!!.setUseStopAction(true)
        }
        if (playerNotificationManager != null) {
            playerNotificationManager!!.setUseChronometer(true)
        }
        if (playerNotificationManager != null) {
            playerNotificationManager!!.setUsePlayPauseActions(true)
        }
    }

    /**
     * Supplies the notification's title and text from the current type and curMediaEvent. It gives
     * no large icon and no tap intent.
     */
    private inner class DescriptionAdapter : PlayerNotificationManager.MediaDescriptionAdapter {
        override fun getCurrentContentTitle(player: Player): String {
            var name = ""
            if (type == "sura_audio" || type == "tafser_audio") {
                try {
                    val sTitle = StringUtils.getString(ctx!!, "sura_")
                    val suraNames: Array<String> = StringUtils.getStringArray(ctx!!, "sura_names")
                    // The track file name gives the sura number. For example, "002.mp3" becomes
                    // "002", which parses to 2 and reads index 1 of sura_names, giving the "sura_"
                    // string, a space, then that name. A non-numeric file name throws
                    // NumberFormatException, which is caught, and the title is left blank.
                    name = sTitle + " " + suraNames.get(Integer.parseInt(curMediaEvent!!.tracks.get(mp!!.currentPeriodIndex).replace(".mp3", "")) - 1)
                } catch (e: NumberFormatException) {
                }
            }
            return name
        }

        override fun getCurrentContentText(player: Player): String? {
            // The notification text is the event's name, or null when no event is set.
            return if (curMediaEvent != null) curMediaEvent!!.name else null
        }

        override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
            return null
        }

        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            return null
        }
    }
}
