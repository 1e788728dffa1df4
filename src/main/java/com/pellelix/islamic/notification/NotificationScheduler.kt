/*
 * Schedules a daily alarm for each conclusion id, cancels it, and builds the reminder notification
 * when it fires. setReminder reads the conclusion's alarm time, enables the receiver class and
 * registers a broadcast PendingIntent keyed by the id, which cancelReminder rebuilds in order to
 * remove it. When the broadcast arrives, showNotification reloads the conclusion through
 * ConclusionUtils and posts the page range still to read.
 */
package com.pellelix.islamic.notification

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri

import androidx.core.app.TaskStackBuilder

import com.pellelix.islamic.R
import com.pellelix.islamic.utils.ConclusionUtils
import com.pellelix.islamic.utils.StringUtils

import java.util.Calendar

/**
 * Schedules, cancels and shows the daily reading reminder of a conclusion.
 */

object NotificationScheduler {

    val TAG = "NotificationScheduler"
    /**
     * Used as the request code of the notification's tap intent and as the notification id, so the
     * reminders of every plan share one slot.
     */
    val DAILY_REMINDER_REQUEST_CODE = 100

   
    private val CHANNEL_ID = "com.pellelix.islamic.conclusion"

    fun setReminder(context: Context, cls: Class<*>, id: Int) {
        val alarmTime = ConclusionUtils.getCon(id, context).alarmTime
        // alarmTime is read as hour and minute split by a colon, e.g. "07:30" gives parts ["07",
        // "30"]; a null time leaves parts null and the !! below throws.
        val parts = alarmTime?.split(":".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
        val current = Calendar.getInstance()
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts!![0]))
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]))
        calendar.set(Calendar.SECOND, 1)
        // If the time has already passed today, the first trigger moves to tomorrow: at 09:00 an
        // alarm time of 07:30 first fires tomorrow at 07:30:01.
        if (calendar.before(current)) {
            calendar.add(Calendar.DATE, 1)
        }
        val receiver = ComponentName(context, cls)
        val pm = context.packageManager

            // The receiver component has to be enabled for the broadcast to be delivered.
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP)

            val alarmIntent = Intent(context, cls)
            alarmIntent.putExtra("id", id)
        val pending: PendingIntent
         // The request code is the conclusion id, which gives each conclusion its own
         // PendingIntent; extras do not count when PendingIntents are matched, so only the id
         // keeps them apart.
         pending = if (android.os.Build.VERSION.SDK_INT >= 31) {
            PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_MUTABLE)
        } else {
             PendingIntent.getBroadcast(context, id, alarmIntent, 0)
        }

         val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Repeats every 24 hours, given in milliseconds; because the alarm is inexact, the
            // system may shift delivery to batch it with other alarms.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis, 24 * 60 * 60 * 1000L, pending)


    }

    /**
     * Cancels this id's alarm only; the receiver stays enabled for the other plans' reminders.
     */
    fun cancelReminder(context: Context, cls:Class<*>, id:Int) {
        val intent = Intent(context, cls)
        intent.putExtra("id", id)
        // Uses the same component, request code and flags as setReminder, so this resolves to the
        // registered PendingIntent; cancelling both the alarm and the PendingIntent stops further
        // firings.
        val pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                if (android.os.Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendingIntent)
        pendingIntent.cancel()
    }

    fun showNotification(context: Context, cls:Class<*>, id:Int) {
        val resultIntent=  Intent(context, cls)
        val stackBuilder = TaskStackBuilder.create(context)
        // Builds the back stack from the parent activities declared for cls, so pressing back from
        // the opened screen leads through them.
        stackBuilder.addParentStack(cls)

        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(resultIntent)
        // Gets a PendingIntent containing the entire back stack
        var resultPendingIntent:PendingIntent?=null
        resultPendingIntent = if (android.os.Build.VERSION.SDK_INT >= 31) {
            stackBuilder.getPendingIntent(
                DAILY_REMINDER_REQUEST_CODE,
                PendingIntent.FLAG_MUTABLE
            )
        } else {
            stackBuilder.getPendingIntent(
                DAILY_REMINDER_REQUEST_CODE,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val builder = Notification.Builder(context)
       val uri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.adhan)
        val con = ConclusionUtils.getCon(id, context)
        // The range starts at currentPage and spans entityPages pages, capped at 604: currentPage
        // 590 with entityPages 20 gives 609, which becomes 604.
        var lastPage = con.entityPages + con.currentPage - 1
        if (lastPage > 604) {
            lastPage = 604
        }

        val text = StringUtils.getString(context, "daily_werd") + " " + StringUtils.getString(context, "from_page") + " " + con.currentPage + " " + StringUtils.getString(context, "to_") + " " + lastPage

          // Nothing is posted when currentPage is 604.
          if (con.currentPage != 604) {
              if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                  builder.setChannelId(CHANNEL_ID);
              };
              val notification = builder
                      .setContentTitle(con.name)
                      .setContentText(text)
                      .setTicker("New Message Alert!")
                      .setSound(uri)
                      .setSmallIcon(R.drawable.test_alunche)
                      .setPriority(Notification.PRIORITY_MAX)
                      .setContentIntent(resultPendingIntent)
                      .build();
              val notificationManager = context
                      .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
              // Because the id is fixed, a new reminder replaces any reminder still showing,
              // whichever conclusion it came from.
              notificationManager.notify(DAILY_REMINDER_REQUEST_CODE, notification)

              if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                  val name = "ConclusionAlarm"
                  val importance = NotificationManager.IMPORTANCE_HIGH
                  // If a channel with this id already exists, creating it again keeps the
                  // importance and sound it was first given.
                  val mChannel = NotificationChannel(CHANNEL_ID, name, importance)


                  val audioAttributes = AudioAttributes.Builder()
                          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                          .setUsage(AudioAttributes.USAGE_ALARM)
                          .build()
                  mChannel.setSound(uri, audioAttributes)
                  notificationManager.createNotificationChannel(mChannel)
              }

              notificationManager.notify(DAILY_REMINDER_REQUEST_CODE, notification)
        }
    }
}
