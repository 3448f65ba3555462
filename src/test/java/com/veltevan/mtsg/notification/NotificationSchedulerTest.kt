/*
 * Robolectric tests for NotificationScheduler and BaseElftown's scheduling calls. Each check reads
 * the armed alarms from the shadow AlarmManager and the pending plans from the
 * "notification_schedule" preferences, where "plans" is a JSON object mapping each plan key to its
 * raw payload. Alarm and plan are expected to stay in step through scheduling, replacement,
 * cancelling and startup.
 */
package com.veltevan.mtsg.notification

import android.app.AlarmManager
import android.content.Context
import com.veltevan.mtsg.BaseElftown
import com.veltevan.mtsg.startGame
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationSchedulerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * Reads an empty object when nothing has been stored yet.
     */
    private val plans get() = JSONObject(app.getSharedPreferences("notification_schedule", Context.MODE_PRIVATE).getString("plans", "{}")!!)
    /**
     * Taken once per test, so payload times and expected trigger times line up exactly.
     */
    private val now = System.currentTimeMillis()

    @Test
    fun gameSchedulesANotificationThatArmsAnAlarmAndKeepsThePlan() {
        startGame()
        val raw = payload(scheduledAt = now + 60_000)
        assertTrue(BaseElftown.ScheduleNotification(raw))
        assertEquals(now + 60_000, alarms.single().triggerAtMs)
        // A delivery window of 15 minutes (900,000 ms) starting at the trigger time.
        assertEquals(15L * 60L * 1000L, alarms.single().windowLengthMs)
        // The alarm fires NotificationReceiver with the raw payload, the same Intent that
        // NotificationReceiverTest's receive helper builds.
        val fired = shadowOf(alarms.single().operation).savedIntent
        assertEquals(NotificationReceiver::class.java.name, fired.component!!.className)
        assertEquals(raw, fired.getStringExtra(NotificationLaunchStore.ExtraPayload))
        assertEquals(raw, plans.getString("daily"))
    }

    @Test
    fun pastOrInvalidPlansAreRefused() {
        assertFalse(NotificationScheduler.schedule(app, payload(scheduledAt = now - 1000)))
        // A payload carrying route "SHOP" is refused too.
        assertFalse(NotificationScheduler.schedule(app, payload { put("route", "SHOP") }))
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun schedulingAKeyAgainReplacesIt() {
        NotificationScheduler.schedule(app, payload(scheduledAt = now + 60_000))
        val later = payload(scheduledAt = now + 120_000)
        // Both use the default key "daily", so the second replaces the first's alarm and plan.
        NotificationScheduler.schedule(app, later)
        assertEquals(listOf(now + 120_000), alarms.map { it.triggerAtMs })
        assertEquals(later, plans.getString("daily"))
    }

    @Test
    fun gameCancelsOneNotificationOrAllOfThem() {
        startGame()
        NotificationScheduler.schedule(app, payload(key = "a"))
        NotificationScheduler.schedule(app, payload(key = "b"))
        NotificationScheduler.schedule(app, payload(key = "c"))
        BaseElftown.CancelNotification("a")
        assertEquals(listOf("b", "c"), plans.keys().asSequence().sorted().toList())
        // Cancelling one key removes its alarm along with its plan.
        assertEquals(2, alarms.size)
        BaseElftown.CancelAllNotifications()
        assertEquals(0, plans.length())
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun startDropsPastPlansAndRearmsTheRest() {
        val past = payload(key = "past", scheduledAt = now - 60_000)
        val future = payload(key = "future", scheduledAt = now + 60_000)
        app.getSharedPreferences("notification_schedule", Context.MODE_PRIVATE).edit()
            .putString("plans", JSONObject().put("past", past).put("future", future).toString()).commit()
        startGame()
        assertEquals(listOf("future"), plans.keys().asSequence().toList())
        assertEquals(listOf(now + 60_000), alarms.map { it.triggerAtMs })
    }
}
