/*
 * Checks GlobalActivity's start and lifecycle: the bridge bound to it, every service created, the
 * consent path picked by locale, permission results and tapped notifications. Tests change the
 * default locale to steer consent, so it is saved when the test object is built and restored after
 * each test.
 */
package com.veltevan.mtsg

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Base64
import com.veltevan.mtsg.notification.NotificationLaunchStore
import com.veltevan.mtsg.notification.payload
import com.veltevan.sdk.Google
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GlobalActivityTest {
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    @Test
    fun startInitialisesTheBridgeAndServicesAndHandsOnResumeAndPause() {
        // The locale is set before startGame, since consent is settled during start.
        Locale.setDefault(Locale.GERMANY)
        val game = startGame()
        assertSame(game.get(), BaseElftown.activity)
        listOf(Google.billing, Google.analytics, Google.applovin, Google.singular, Google.gameAnalytics, Google.review)
            .forEach { assertNotNull(it) }
        // A German device is asked for consent.
        assertEquals(listOf("initUMP", "loadAndShowConsentForm", "consent form shown and dismissed"), logs("UMP"))
        // Resume sets the foreground flag and pause clears it.
        assertTrue(BaseElftown.isAppInForeground())
        // Google.onResume reaches Billing, which finds no Play Store.
        assertTrue(logs("Larp").any { it.startsWith("billing check failed: 3") })
        game.pause()
        assertFalse(BaseElftown.isAppInForeground())
        // Consent once given is not asked for again at the next start.
        ShadowLog.clear()
        startGame()
        // ShadowLog.clear leaves only this second start's UMP log to check.
        assertEquals(listOf("initUMP"), logs("UMP"))
    }

    @Test
    fun noConsentFormOutsideTheEeaAndUk() {
        Locale.setDefault(Locale.US)
        startGame()
        // Outside that region only the initialisation is logged.
        assertEquals(listOf("initUMP"), logs("UMP"))
    }

    @Test
    fun permissionResultReachesTheGame() {
        val activity = startGame().get()
        val write = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Only request code 13131 counts: granted sends success, denied and the empty result each
        // send fail, and code 1 is ignored, so one success and two fails are expected.
        activity.onRequestPermissionsResult(13131, write, intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.onRequestPermissionsResult(13131, write, intArrayOf(PackageManager.PERMISSION_DENIED))
        activity.onRequestPermissionsResult(13131, emptyArray(), intArrayOf())
        activity.onRequestPermissionsResult(1, write, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(1, calls("_onRequestWriteExternalStoragePermissionSuccess").size)
        assertEquals(2, calls("_onRequestWriteExternalStoragePermissionFail").size)
    }

    @Test
    fun tappedNotificationIsCapturedOnStartAndOnNewIntentThenPickedUpOnceByTheGame() {
        val tap = Intent().putExtra(NotificationLaunchStore.ExtraPayload, payload())
        val game = startGame(Intent(tap))
        // The launch intent's payload comes back as Base64 JSON marked coldStart, and a second
        // call returns an empty string, since each capture is handed out once.
        val pending = JSONObject(String(Base64.decode(BaseElftown.ConsumeNotificationLaunch(), Base64.NO_WRAP)))
        assertTrue(pending.getBoolean("coldStart"))
        assertEquals("daily", pending.getJSONObject("payload").getString("notificationKey"))
        assertEquals("", BaseElftown.ConsumeNotificationLaunch())

        // The same tap arriving at the running activity is captured again, this time as a warm
        // start.
        game.newIntent(tap)
        val warm = JSONObject(String(Base64.decode(BaseElftown.ConsumeNotificationLaunch(), Base64.NO_WRAP)))
        assertFalse(warm.getBoolean("coldStart"))
    }
}
