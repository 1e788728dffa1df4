/*
 * Receives the alarm broadcast and passes its conclusion id to showNotification, with
 * ConclusionActivity as the screen the notification opens.
 */
package com.pellelix.islamic.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.pellelix.islamic.activities.ConclusionActivity
import com.pellelix.islamic.notification.NotificationScheduler

class AlarmReceiver : BroadcastReceiver() {

    internal var TAG = "AlarmReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive: ")
        val extras = intent.extras
        // id is null only when there are no extras; if extras lack "id", getInt returns 0.
        val id = extras?.getInt("id")
        if (id != null)
            NotificationScheduler.showNotification(context, ConclusionActivity::class.java, id)

    }

}
