/*
 * Checks NotificationPayloads.isValid against payloads built by payload, which starts valid so
 * each case breaks one thing: a required field, a field's type, the schema version, route or
 * source, the order of the two times, or the JSON itself.
 */
package com.veltevan.mtsg.notification

import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A valid payload: due in a minute, expiring an hour later; change lets a test break one field. */
internal fun payload(
    key: String = "daily",
    type: String = "REMINDER",
    scheduledAt: Long = System.currentTimeMillis() + 60_000,
    expiresAt: Long = scheduledAt + 3_600_000,
    change: JSONObject.() -> Unit = {},
): String = JSONObject()
    .put("schemaVersion", 1).put("messageId", "m-1").put("campaignId", "c-1").put("notificationKey", key)
    .put("type", type).put("title", "Your town waits").put("body", "The elves have built a tower")
    .put("route", "HOME").put("routeParams", JSONObject()).put("source", "local")
    .put("experimentId", "").put("variantId", "").put("scheduledAt", scheduledAt).put("expiresAt", expiresAt)
    .apply(change).toString()

class NotificationPayloadsTest {
    @Test
    fun validPayloadsPass() {
        // schemaVersion 1.0 counts as 1, remote is a second accepted source, and times long past
        // still pass when expiresAt is one millisecond later.
        assertTrue(NotificationPayloads.isValid(payload()))
        assertTrue(NotificationPayloads.isValid(payload { put("schemaVersion", 1.0).put("source", "remote") }))
        assertTrue(NotificationPayloads.isValid(payload(scheduledAt = 1000, expiresAt = 1001)))
    }

    @Test
    fun missingBlankOrWronglyTypedFieldsFail() {
        // An empty variantId passes but a missing one fails, as do a missing title, a blank body
        // and a missing routeParams; a number in messageId or a string in scheduledAt fails too.
        assertFalse(NotificationPayloads.isValid(payload { remove("title") }))
        assertFalse(NotificationPayloads.isValid(payload { put("body", "  ") }))
        assertFalse(NotificationPayloads.isValid(payload { remove("variantId") }))
        assertFalse(NotificationPayloads.isValid(payload { put("messageId", 7) }))
        assertFalse(NotificationPayloads.isValid(payload { put("scheduledAt", "soon") }))
        assertFalse(NotificationPayloads.isValid(payload { remove("routeParams") }))
    }

    @Test
    fun versionRouteSourceAndTimesAreChecked() {
        assertFalse(NotificationPayloads.isValid(payload { put("schemaVersion", 2) }))
        assertFalse(NotificationPayloads.isValid(payload { put("route", "SHOP") }))
        assertFalse(NotificationPayloads.isValid(payload { put("source", "push") }))
        // Equal times fail, so expiresAt must be strictly after scheduledAt.
        assertFalse(NotificationPayloads.isValid(payload(scheduledAt = 1000, expiresAt = 1000)))
    }

    @Test
    fun malformedJsonFails() {
        // Truncated JSON gives false rather than an exception.
        assertFalse(NotificationPayloads.isValid("{\"schemaVersion\":1"))
    }
}
