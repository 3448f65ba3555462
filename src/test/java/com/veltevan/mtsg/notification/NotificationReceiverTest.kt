/*
 * Robolectric tests for the notification path: a raw JSON payload reaches NotificationReceiver
 * directly, as an alarm delivers it, or through GlobalFirebaseMessagingService, and should post a
 * notification whose tap reopens GlobalActivity with that payload. Setup puts the app in the
 * background with notification permission, so each test that expects nothing shown changes one of
 * those conditions or sends a payload that is refused.
 */
package com.veltevan.mtsg.notification

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.veltevan.mtsg.BaseElftown
import com.veltevan.mtsg.GlobalActivity
import com.veltevan.mtsg.calls
import com.veltevan.mtsg.idle
import com.veltevan.mtsg.startGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    /**
     * A getter, so each read sees every notification posted so far.
     */
    private val shown get() = shadowOf(manager).allNotifications

    @Before
    fun inTheBackgroundWithPermission() {
        // resumed is static, so it is reset before every test.
        BaseElftown.resumed = false
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Calls onReceive directly with the Intent an alarm would carry: the raw payload under
     * ExtraPayload.
     */
    private fun receive(raw: String) =
        NotificationReceiver().onReceive(app, Intent().putExtra(NotificationLaunchStore.ExtraPayload, raw))

    @Test
    fun dueNotificationIsShownAndItsTapReopensTheGameWithThePayload() {
        val raw = payload()
        // Leaves a pending plan under "daily", which the last assertion shows delivery removes.
        NotificationScheduler.schedule(app, raw)
        receive(raw)
        // The notification id is the hash of the plan key, here the default key "daily".
        val notification = shadowOf(manager).getNotification("daily".hashCode())
        assertEquals(NotificationChannels.GAMEPLAY_REMINDERS, notification.channelId)
        assertEquals("Your town waits", shadowOf(notification).contentTitle)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(GlobalActivity::class.java.name, tap.component!!.className)
        assertEquals(raw, tap.getStringExtra(NotificationLaunchStore.ExtraPayload))
        // The delivered plan is no longer pending.
        assertEquals("{}", app.getSharedPreferences("notification_schedule", Context.MODE_PRIVATE).getString("plans", null))
    }

    @Test
    fun offersGoToTheEventsChannel() {
        receive(payload(type = "EVENT_OFFER"))
        assertEquals(NotificationChannels.EVENTS_AND_OFFERS, shown.single().channelId)
    }

    @Test
    fun nothingIsShownInTheForegroundAfterExpiryOrWithoutPermission() {
        BaseElftown.resumed = true
        receive(payload(key = "foreground"))
        BaseElftown.resumed = false
        val now = System.currentTimeMillis()
        // Scheduled 7,200,000 ms (two hours) ago and expired 1 ms ago, so this payload is past its
        // expiry when received.
        receive(payload(key = "expired", scheduledAt = now - 7_200_000, expiresAt = now - 1))
        // A payload with an empty title is refused as well.
        receive(payload { put("title", "") })
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        receive(payload(key = "denied"))
        assertTrue(shown.isEmpty())
    }

    @Test
    fun gameNamesTheChannelsWhichFallBackWhenBlank() {
        startGame()
        NotificationChannels.ensure(app)
        assertEquals("Game progress reminders", manager.getNotificationChannel(NotificationChannels.GAMEPLAY_REMINDERS).name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(NotificationChannels.EVENTS_AND_OFFERS).importance)
        // A name of only spaces counts as blank, so the gameplay channel keeps its default name
        // while the events channel takes "Festivals".
        BaseElftown.SetNotificationChannelNames("   ", "Festivals")
        assertEquals("Game progress reminders", manager.getNotificationChannel(NotificationChannels.GAMEPLAY_REMINDERS).name)
        assertEquals("Festivals", manager.getNotificationChannel(NotificationChannels.EVENTS_AND_OFFERS).name)
    }

    @Test
    fun launchStoreKeepsAnEarlierCaptureWhenTheNextIsInvalid() {
        assertTrue(NotificationLaunchStore.capture(app, Intent().putExtra(NotificationLaunchStore.ExtraPayload, payload()), true))
        // Neither an empty JSON object nor a null Intent replaces the first capture, so consume
        // still returns it.
        assertFalse(NotificationLaunchStore.capture(app, Intent().putExtra(NotificationLaunchStore.ExtraPayload, "{}"), false))
        assertFalse(NotificationLaunchStore.capture(app, null, false))
        assertTrue(NotificationLaunchStore.consume(app).isNotEmpty())
    }

    @Test
    fun pushTokenIsKeptForTheGameAndTheGameTold() {
        startGame()
        assertEquals("", BaseElftown.GetPushToken())
        Robolectric.buildService(GlobalFirebaseMessagingService::class.java).get().onNewToken("fcm-1")
        idle()
        assertEquals("fcm-1", BaseElftown.GetPushToken())
        // The game is told exactly once, through _onPushTokenChanged.
        assertEquals(listOf(""), calls("_onPushTokenChanged"))
    }

    @Test
    fun pushMessageIsShownThroughTheReceiverOnlyInTheBackground() {
        val service = Robolectric.buildService(GlobalFirebaseMessagingService::class.java).get()
        fun push(raw: String) = service.onMessageReceived(RemoteMessage.Builder("game@fcm").addData("payload", raw).build())
        // A valid background push posts through the receiver.
        push(payload(key = "remote") { put("source", "remote") })
        assertEquals(1, shown.size)
        // Neither a payload with only schemaVersion nor a push while resumed adds a notification,
        // so the count stays one.
        push("{\"schemaVersion\":1}")
        BaseElftown.resumed = true
        push(payload(key = "while-playing"))
        assertEquals(1, shown.size)
    }
}
