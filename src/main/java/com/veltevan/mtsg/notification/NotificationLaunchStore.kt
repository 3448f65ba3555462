/*
 * Records a tapped notification for later pickup. capture() validates the payload extra from an
 * opening intent and stores it under one key, together with the cold-start flag and the open time.
 * consume() returns that record once, Base64-encoded, and clears it, so a second call yields an
 * empty record.
 */
package com.veltevan.mtsg.notification

import android.content.Context
import android.content.Intent
import android.util.Base64
import org.json.JSONObject

/** Captures a validated notification open and hands it out exactly once. */
internal object NotificationLaunchStore {
    const val ExtraPayload = "notification_payload"
    private const val Preferences = "notification_launch"
    private const val ContextKey = "pending_context"

    /**
     * Returns false and leaves any earlier record untouched when the extra is missing or invalid;
     * a valid capture overwrites the earlier record.
     */
    fun capture(context: Context, intent: Intent?, coldStart: Boolean): Boolean {
        val payload = readPayloadExtra(intent) ?: return false
        if (!NotificationPayloads.isValid(payload)) {
            return false
        }
        val pending = JSONObject()
            .put("payload", JSONObject(payload))
            .put("coldStart", coldStart)
            .put("openedAt", System.currentTimeMillis())
        context
            .getSharedPreferences(Preferences, Context.MODE_PRIVATE)
            .edit()
            .putString(ContextKey, pending.toString())
            .apply()
        return true
    }

    fun readPayloadExtra(intent: Intent?): String? = try {
        intent?.getStringExtra(ExtraPayload)
    } catch (_: Exception) {
        null
    }

    fun consume(context: Context): String {
        val preferences = context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
        val pending = preferences.getString(ContextKey, "") ?: ""
        preferences.edit().remove(ContextKey).apply()
        // When nothing is pending, this encodes an empty string and so returns an empty result.
        return Base64.encodeToString(pending.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }
}
