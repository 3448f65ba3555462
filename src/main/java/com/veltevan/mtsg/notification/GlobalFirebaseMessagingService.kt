/*
 * Stores the push token and tells native code about it when the bridge allows. A message whose
 * "payload" passes validation is handed to NotificationReceiver, but only while the app is in the
 * background, so remote and local notifications share one display path.
 */
package com.veltevan.mtsg.notification

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.veltevan.mtsg.BaseElftown

/**
 * Handles FCM messages. Valid payloads go through the same Android display path used by local
 * notifications.
 */
class GlobalFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // The token is saved even when the bridge cannot be notified, so the latest token always
        // persists.
        getSharedPreferences("notification_push", MODE_PRIVATE)
            .edit()
            .putString("fcm_token", token)
            .apply()
        if (BaseElftown.canNotifyNotificationBridge()) {
            BaseElftown.nativeCall("_onPushTokenChanged")
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val payload = message.data["payload"]
        if (payload == null || !NotificationPayloads.isValid(payload)) {
            return
        }
        if (BaseElftown.isAppInForeground()) {
            return
        }
        // The receiver is called directly rather than through a broadcast; the intent carries only
        // the payload extra that the receiver reads.
        NotificationReceiver().onReceive(
            this,
            Intent().putExtra(NotificationLaunchStore.ExtraPayload, payload)
        )
    }
}
