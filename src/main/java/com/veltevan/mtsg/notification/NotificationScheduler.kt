/*
 * Schedules one-off notification alarms from JSON payloads and keeps every pending payload in
 * shared preferences, keyed by notificationKey. schedule validates the times, replaces any earlier
 * alarm for the key and stores the plan; cancel undoes all three; reconcile re-arms or drops
 * stored plans. The key's hashCode is both the broadcast request code and the notification id,
 * which is how cancel finds both.
 */
package com.veltevan.mtsg.notification

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONObject

object NotificationScheduler {
    private const val Preferences = "notification_schedule"
    private const val PlansKey = "plans"
    /**
     * Delivery tolerance for setWindow: 15 × 60 × 1000 = 900000 ms, so the alarm may fire up to
     * fifteen minutes after scheduledAt.
     */
    private const val WindowMs = 15L * 60L * 1000L

    fun schedule(context: Context, raw: String): Boolean {
        if (!NotificationPayloads.isValid(raw)) return false
        val payload = JSONObject(raw)
        val scheduledAt = payload.optLong("scheduledAt")
        val expiresAt = payload.optLong("expiresAt")
        // Missing times read as 0 through optLong and fail here; expiresAt equal to scheduledAt is
        // also rejected.
        if (scheduledAt <= System.currentTimeMillis() || expiresAt <= scheduledAt) return false

        NotificationChannels.ensure(context)
        // Clearing first drops the key's earlier alarm, shown notification and stored plan before
        // the new ones are written.
        cancel(context, payload.getString("notificationKey"))
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            payload.getString("notificationKey").hashCode(),
            Intent(context, NotificationReceiver::class.java).putExtra(NotificationLaunchStore.ExtraPayload, raw),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, scheduledAt, WindowMs, pendingIntent)
        val plans = loadPlans(context)
        plans.put(payload.getString("notificationKey"), raw)
        savePlans(context, plans)
        return true
    }

    fun cancel(context: Context, notificationKey: String) {
        // This extra-less Intent still matches the scheduled one because PendingIntent matching
        // ignores extras; FLAG_NO_CREATE yields null instead of creating one.
        val existingIntent = PendingIntent.getBroadcast(
            context,
            notificationKey.hashCode(),
            Intent(context, NotificationReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE,
        )
        if (existingIntent != null) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(existingIntent)
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationKey.hashCode())
        val plans = loadPlans(context)
        plans.remove(notificationKey)
        savePlans(context, plans)
    }

    fun cancelAll(context: Context) {
        val plans = loadPlans(context)
        // Keys are copied first; each cancel reloads and rewrites the stored plans itself.
        plans.keys().asSequence().toList().forEach { cancel(context, it) }
    }

    fun reconcile(context: Context) {
        val plans = loadPlans(context)
        val rawValues = plans.keys().asSequence().mapNotNull { key -> plans.optString(key, null) }.toList()
        val now = System.currentTimeMillis()
        for (raw in rawValues) {
            val payload = JSONObject(raw)
            // Plans whose time has passed are dropped rather than fired late; schedule re-arms and
            // re-stores the rest.
            if (payload.optLong("scheduledAt") <= now || payload.optLong("expiresAt") <= now) {
                cancel(context, payload.optString("notificationKey"))
            } else {
                schedule(context, raw)
            }
        }
    }

    /**
     * Only the stored plan goes; the alarm and any posted notification stay.
     */
    fun markDisplayed(context: Context, notificationKey: String) {
        val plans = loadPlans(context)
        plans.remove(notificationKey)
        savePlans(context, plans)
    }

    private fun loadPlans(context: Context): JSONObject {
        return try {
            val raw = context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
                .getString(PlansKey, "{}")
            JSONObject(raw ?: "{}")
        } catch (_: Exception) {
            JSONObject()
        }
    }

    private fun savePlans(context: Context, plans: JSONObject) {
        context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
            .edit()
            .putString(PlansKey, plans.toString())
            .apply()
    }
}
