/*
 * Runs audio downloads as a foreground service, with one notification per start request. Each
 * start intent with extras reads a single file model or a list, posts a notification under the
 * next id on its own channel, then passes the files and that id to a DownloadController with this
 * service as listener. The listener callbacks look up the stored builder by id to redraw a
 * progress bar, or cancel the notification on completion. notificationCount tracks requests still
 * running, and the service stops itself when the last one completes.
 */
package com.pellelix.islamic.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.pellelix.islamic.R
import com.pellelix.islamic.controller.DownloadController
import com.pellelix.islamic.models.Download
import com.pellelix.islamic.models.FileModel
import com.pellelix.islamic.utils.DownloadUtils
import java.util.Locale

class DownloadService : Service(), DownloadController.DownloadListener {
    /**
     * The channel prefixes get the notification id appended, so id 3 uses channel
     * "download_channel_3" and each download has its own channel.
     */
    object download_tag {
        const val DOWNLOAD_TAG = "download1111"
        const val DOWNLOAD_CHANNEL = "download_channel_"
        const val DOWNLOAD_CHANNEL_NAME = "download_channel_name_"
    }

    private var notificationManager: NotificationManager? = null
    /**
     * Builders are kept per notification id so that progress callbacks can change and re-post the
     * same notification.
     */
    private val notificationBuilder = HashMap<Int, NotificationCompat.Builder>()
    /**
     * Incremented before use, so the first id is 1.
     */
    private var notificationId = 0
    /**
     * Counts requests whose downloads have not completed; cancelNotification uses it to decide
     * when to stop the service.
     */
    private var notificationCount = 0


    /**
     * An intent with extras starts a download and returns START_NOT_STICKY; a null intent or one
     * without extras does nothing and returns START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.extras?.run {
            notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            var fileModel: FileModel? = null
            var filesModel: ArrayList<FileModel>? = null
            var fileName = ""
            // A single FILE_MODEL wins over FILES_MODEL; the notification text is that file's name
            // or the name of the list's first entry.
            if (containsKey(DownloadUtils.FILE_MODEL)) {
                fileModel = getParcelable(DownloadUtils.FILE_MODEL)
                fileName = fileModel!!.name!!
            } else if (containsKey(DownloadUtils.FILES_MODEL)) {
                filesModel = getParcelableArrayList(DownloadUtils.FILES_MODEL)
                fileName = filesModel?.get(0)?.name!!
            }

            // Must come before the controller call: it advances notificationId and stores the
            // builder that the progress callbacks look up under that id.
            startForeground(fileName)

            var list: String? = null
            if (containsKey("sura_list")) {
                list = getString("sura_list")
            }

            // Passes the id just created, so callbacks made with it reach the matching builder.
            DownloadController(this@DownloadService).downloadSurasAudios(
                applicationContext,
                list,
                notificationId,
                fileModel,
                filesModel
            )

            return START_NOT_STICKY
        }

        return START_STICKY
    }

    /**
     * Each call creates a new id and, on Android O and later, a new low-importance channel; older
     * versions have no channels, so the builder gets an empty id there. The service is then
     * promoted to the foreground with this notification.
     */
    private fun startForeground(name: String) {
        notificationId++
        notificationCount++

        val CHANNEL_ID = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(
                download_tag.DOWNLOAD_CHANNEL + notificationId,
                download_tag.DOWNLOAD_CHANNEL_NAME + notificationId
            )
        } else {
            ""
        }

        val notificationBuild =
            NotificationCompat.Builder(this, CHANNEL_ID)

        val notification: Notification = notificationBuild.setOngoing(true)
            .setSmallIcon(R.drawable.ic_download)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentText(name)
            .build()

        notificationBuilder[notificationId] = notificationBuild
        startForeground(
            notificationId, notification
        )
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        val channel = NotificationChannel(
            channelId, channelName,
            NotificationManager.IMPORTANCE_LOW
        )
        channel.lightColor = Color.BLUE
        // Private visibility hides the notification's content on a secure lock screen.
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(channel)
        return channelId
    }


    override fun onTaskRemoved(rootIntent: Intent) {
        notificationManager?.cancel(0)
    }

    private fun handleActionFoo(param1: String?, param2: String?) {
        throw UnsupportedOperationException("Not yet implemented")
    }

    private fun handleActionBaz(param1: String?, param2: String?) {
        throw UnsupportedOperationException("Not yet implemented")
    }

    companion object {
        private const val ACTION_FOO = "com.pellelix.islamic.services.action.FOO"
        private const val ACTION_BAZ = "com.pellelix.islamic.services.action.BAZ"

        private const val EXTRA_PARAM1 = "com.pellelix.islamic.services.extra.PARAM1"
        private const val EXTRA_PARAM2 = "com.pellelix.islamic.services.extra.PARAM2"

        fun startActionFoo(context: Context, param1: String?, param2: String?) {
            val intent = Intent(context, DownloadService::class.java).apply {
                action = ACTION_FOO
                putExtra(EXTRA_PARAM1, param1)
                putExtra(EXTRA_PARAM2, param2)
            }

            context.startService(intent)
        }

        fun startActionBaz(context: Context, param1: String?, param2: String?) {
            val intent = Intent(context, DownloadService::class.java).apply {
                action = ACTION_BAZ
                putExtra(EXTRA_PARAM1, param1)
                putExtra(EXTRA_PARAM2, param2)
            }
            context.startService(intent)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Sets the bar to an integer percentage: index 3 of total 12 gives 300 / 12 = 25; total must
     * not be zero or the division throws.
     */
    override fun onDownloadProgress(
        notificationId: Int,
        index: Int,
        total: Int,
        title: String,
        progress: Boolean
    ) {
        Log.d(download_tag.DOWNLOAD_TAG, title + " " + index)

        notificationBuilder[notificationId]?.setProgress(
            100,
            (index * 100) / total,
            false
        )

        // The text is replaced only when progress is true; title "Sura" with 3 of 12 becomes "Sura
        // (3/12)".
        if (progress) {
            notificationBuilder[notificationId]?.setContentText(
                String.format(
                    Locale.getDefault(),
                    title + " (%d/%d)",
                    index,
                    total
                )
            )
        }

        // Re-posting under the same id replaces the existing notification instead of adding
        // another.
        notificationManager?.notify(notificationId, notificationBuilder[notificationId]?.build())
    }

    override fun onDownloadError(notificationId: Int, error: String) {
        Log.d(download_tag.DOWNLOAD_TAG, error)
    }

    override fun onDownloadComplete(notificationId: Int) {
        Log.d(download_tag.DOWNLOAD_TAG, "complete")
        cancelNotification(notificationId)
    }

    /**
     * With two downloads running, the first completion lowers the count to 1 and the second calls
     * stopSelf without decrementing.
     */
    private fun cancelNotification(notificationId: Int) {
        notificationManager?.cancel(notificationId)
        if (notificationCount == 1) stopSelf()
        else notificationCount--
    }

    private fun sendIntent(download: Download) {
    }
}
