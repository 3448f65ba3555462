/*
 * Shows a system notification for a valid payload that arrives as an intent extra, either from a
 * scheduled broadcast or by a direct call from the messaging service. Each delivery is first
 * recorded through NotificationScheduler.markDisplayed. Display is then skipped if the app is in
 * the foreground, the payload has expired, or notification permission is missing. The notification
 * uses a channel chosen by type, and its tap intent reopens GlobalActivity with the same payload,
 * which NotificationLaunchStore can later capture.
 */
package com.veltevan.mtsg.notification

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.dtwb.avacity.R
import com.veltevan.mtsg.BaseElftown
import com.veltevan.mtsg.GlobalActivity
import org.json.JSONObject

/**
 * Receives due local notifications and FCM messages carrying the same neutral payload, and shows
 * them while the app is in the background and the payload has not expired. Tapping opens the
 * activity with the payload attached.
 */
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val payload = NotificationLaunchStore.readPayloadExtra(intent) ?: return
        if (!NotificationPayloads.isValid(payload)) {
            return
        }
        val parsed = JSONObject(payload)
        val notificationKey = parsed.getString("notificationKey")
        // The key is marked before the foreground, expiry and permission checks, so a delivery
        // counts as handled even when nothing is shown.
        NotificationScheduler.markDisplayed(context, notificationKey)
        if (BaseElftown.isAppInForeground()) {
            // No native notification while the app is in the foreground.
            return
        }
        // optLong truncates the numeric expiresAt to whole milliseconds; validation has already
        // ensured it is a number.
        if (parsed.optLong("expiresAt") <= System.currentTimeMillis()) {
            return
        }
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Display requires the live POST_NOTIFICATIONS permission.
            return
        }
        NotificationChannels.ensure(context)
        // SINGLE_TOP together with CLEAR_TOP reuses an existing activity instance instead of
        // stacking a new one, and the extra arrives through its new intent.
        val tapIntent = Intent(context, GlobalActivity::class.java)
            .putExtra(NotificationLaunchStore.ExtraPayload, payload)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Using the key's hash as the request code keeps pending intents for different keys apart,
        // and FLAG_UPDATE_CURRENT refreshes the payload when the same key fires again.
        val tapPending = PendingIntent.getActivity(
            context,
            notificationKey.hashCode(),
            tapIntent,
            pendingFlags
        )
        // Only type "EVENT_OFFER" goes to the lower-importance channel; every other type is
        // treated as a gameplay reminder.
        val channel = if (parsed.optString("type") == "EVENT_OFFER") {
            NotificationChannels.EVENTS_AND_OFFERS
        } else {
            NotificationChannels.GAMEPLAY_REMINDERS
        }
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(parsed.getString("title"))
            .setContentText(parsed.getString("body"))
            .setAutoCancel(true)
            .setContentIntent(tapPending)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Using the same hash as the notification ID replaces an earlier notification with the
        // same key instead of adding another.
        manager.notify(notificationKey.hashCode(), builder.build())
    }
}
