/*
 * Logs each incoming Firebase message: always the sender, then the data payload only when it has
 * entries, and the notification body only when a notification part is present.
 */
package com.pellelix.islamic.services

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    val FIREBASE_TAG = "pellelix_firebase"
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(FIREBASE_TAG, "From: ${remoteMessage.from}")

        if (remoteMessage.data.isNotEmpty()) {
            Log.d(FIREBASE_TAG, "Message data payload: ${remoteMessage.data}")
        }
        if (remoteMessage.notification != null) {
            Log.d(FIREBASE_TAG, "Message Notification Body: ${remoteMessage.notification!!.body}")
        }
    }

}
