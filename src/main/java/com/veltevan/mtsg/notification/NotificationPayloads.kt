/*
 * Checks a notification payload JSON string against a fixed shape and returns false on any
 * mismatch or parse error.
 */
package com.veltevan.mtsg.notification

import org.json.JSONObject

/** Validates the neutral notification payload. */
internal object NotificationPayloads {
    /**
     * The payload needs numeric schemaVersion, scheduledAt and expiresAt, and ten string fields,
     * of which experimentId and variantId may be blank. schemaVersion must be exactly 1, route
     * "HOME", source "local" or "remote", and routeParams an object. expiresAt must be strictly
     * after scheduledAt: with scheduledAt 1000, an expiresAt of 1000 fails and 1001 passes.
     */
    fun isValid(raw: String): Boolean = try {
        val payload = JSONObject(raw)
        val version = payload.opt("schemaVersion") as? Number
        val scheduledAt = payload.opt("scheduledAt") as? Number
        val expiresAt = payload.opt("expiresAt") as? Number
        if (version == null || scheduledAt == null || expiresAt == null) {
            false
        } else if (
            listOf(
                "messageId",
                "campaignId",
                "notificationKey",
                "type",
                "title",
                "body",
                "route",
                "source",
                "experimentId",
                "variantId",
            ).any { payload.opt(it) !is String }
        ) {
            false
        } else if (
            listOf(
                "messageId",
                "campaignId",
                "notificationKey",
                "type",
                "title",
                "body",
                "route",
                "source",
            ).any { payload.opt(it) !is String || payload.opt(it).toString().isBlank() }
        ) {
            false
        } else {
            // Non-numeric values never reach this point because of the Number casts above; whether
            // the values are finite is checked below.
            val scheduled = scheduledAt.toDouble()
            val expires = expiresAt.toDouble()
            // A schemaVersion of 1.0 passes the same as 1, since the comparison is made on
            // doubles.
            if (!version.toDouble().isFinite() || version.toDouble() != 1.0) {
                false
            } else if (payload.getString("route") != "HOME") {
                false
            } else if (
                payload.getString("source") != "local" &&
                payload.getString("source") != "remote"
            ) {
                false
            } else if (payload.opt("routeParams") !is JSONObject) {
                false
            } else if (!scheduled.isFinite() || !expires.isFinite() || expires <= scheduled) {
                false
            } else {
                true
            }
        }
    } catch (_: Exception) {
        // Malformed JSON makes the JSONObject constructor throw, and that ends here as invalid.
        false
    }
}
