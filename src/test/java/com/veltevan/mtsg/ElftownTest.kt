/*
 * Drives the Elftown methods the game calls for billing, login, ads, custom events and rating, and
 * checks what reaches the game through calls or the services' log tags. Billing has no store to
 * connect to here, so its calls end on their failure callbacks with response code 3, while paid
 * and cancelled flows are fed straight into Billing.onPurchasesUpdated. Ad tests idle the main
 * looper after each load or show, and revenue tests read the running total kept under
 * TotalAdsRevenue in the GamePrefs preferences.
 */
package com.veltevan.mtsg

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.veltevan.sdk.google.Billing
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ElftownTest {
    /**
     * Response code 3 and the library's message, each quoted as nativeCall quotes its arguments.
     */
    private val unavailable = "\"3\",\"Billing service unavailable on device.\""

    @Test
    fun buyGoogleEndsUnpaidWithoutAPlayStore() {
        startGame()
        // The failed connection hands its result to buyFail, so the product query never runs and
        // no success is sent.
        Elftown.BuyGoogle("gem_pack_1", "player-42", "order-1")
        idle()
        assertEquals(listOf(unavailable), calls("_onBuyGoogleFail"))
        assertEquals(listOf<String>(), calls("_onBuyGoogleSuccess"))
    }

    @Test
    fun acknowledgeAndConsumeReportTheTokenAndTheCode() {
        startGame()
        // Whether or not the two requests share one connection attempt, each failure reaches its
        // own callback with the token first and the code second.
        Elftown.GoogleAcknowledgePurchase("token-1")
        Elftown.GoogleConsumePurchase("token-2")
        idle()
        assertEquals(listOf("\"token-1\",\"3\""), calls("_onGoogleAcknowledgePurchaseFail"))
        assertEquals(listOf("\"token-2\",\"3\""), calls("_onGoogleConsumePurchaseFail"))
    }

    @Test
    fun checkAllPaymentsTellsTheGameNothingWhenBillingIsUnavailable() {
        startGame()
        Elftown.GoogleCheckAllPayments()
        idle()
        // A failed check is only written to the bridge's log, so no script naming a Google
        // callback may reach the game.
        assertTrue(logs("CocosJS").none { it.contains("Google") })
    }

    @Test
    fun purchasesFromTheFlowReachTheGameWhenPaidAndFailuresWithTheirCode() {
        startGame()
        val paid = """{"orderId":"GPA.1","productId":"gem_pack_1","purchaseToken":"tok","purchaseState":0}"""
        // reportPurchased passes on only PURCHASED purchases, so the one with purchaseState 4 must
        // not reach _onBuyGoogleSuccess.
        val pending = """{"orderId":"GPA.2","productId":"gem_pack_1","purchaseToken":"tok2","purchaseState":4}"""
        val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        Billing.onPurchasesUpdated(ok, listOf(Purchase(paid, "sig"), Purchase(pending, "sig2")))
        val cancelled = BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).setDebugMessage("cancelled").build()
        // A non-OK result goes to buyFail even with a null list; USER_CANCELED arrives as code 1
        // with its debug message.
        Billing.onPurchasesUpdated(cancelled, null)
        idle()
        // The original JSON travels as one quoted argument, so its inner quotes come back escaped.
        assertEquals(listOf("\"" + paid.replace("\"", "\\\"") + "\",\"sig\""), calls("_onBuyGoogleSuccess"))
        assertEquals(listOf("\"1\",\"cancelled\""), calls("_onBuyGoogleFail"))
    }

    @Test
    fun logUserLoginReachesEveryService() {
        startGame()
        Elftown.LogUserLogin("player-42")
        Elftown.LogUserLogout()
        idle()
        // Login goes to the game's log and to both SDKs; the Singular and GameAnalytics tags show
        // the id each one got.
        assertEquals(listOf("\"LogUserLogin player-42\""), calls("_nativeLog"))
        assertTrue(logs("Singular").contains("custom user id player-42"))
        assertTrue(logs("GameAnalytics").contains("user id player-42"))
    }

    @Test
    fun rewardedAdLoadsShowsAndRewards() {
        startGame()
        Elftown.LoadRewardVideoAd()
        idle()
        assertTrue(Elftown.IsRewardVideoAdReady())
        Elftown.ShowRewardVideoAd()
        idle()
        // mapNotNull keeps, for each script in order, the first suffix it contains, so the four
        // callbacks must fire in exactly this order, once each.
        val order = listOf("Start", "RevenuePaid", "Reward", "Hided").map { "_onApplovinRewardedVideoAd$it(" }
        assertEquals(order, logs("CocosJS").mapNotNull { script -> order.firstOrNull { script.contains(it) } })
        // A new ad must be ready again once the shown one is hidden.
        assertTrue(Elftown.IsRewardVideoAdReady())
    }

    @Test
    fun rewardedAdShownTwiceAtOnceFailsTheSecondTime() {
        startGame()
        // The second show starts before the first finishes, so it must fail instead of granting a
        // second reward.
        Elftown.ShowRewardVideoAd()
        Elftown.ShowRewardVideoAd()
        idle()
        assertEquals(1, calls("_onApplovinRewardedVideoAdReward").size)
        assertEquals(1, calls("_onApplovinRewardedVideoAdFailed").size)
    }

    @Test
    fun interstitialAdShowsAndCloses() {
        startGame()
        Elftown.LoadInterstitialAd()
        idle()
        assertTrue(Elftown.IsInterstitialAdReady())
        Elftown.ShowInterstitialAd()
        idle()
        assertEquals(1, calls("_onApplovinInterstitialAdClosed").size)
        // Interstitial revenue also uses the rewarded-video revenue callback, told apart only by
        // adFormat INTER.
        assertEquals("INTER", jsonSent("_onApplovinRewardedVideoAdRevenuePaid").single().getString("adFormat"))
    }

    @Test
    fun appOpenAdShowsAndCloses() {
        startGame()
        // Ready right after start with no load call, and ready again after closing.
        assertTrue(Elftown.IsAppOpenAdReady())
        Elftown.ShowAppOpenAd()
        idle()
        assertEquals(1, calls("_onApplovinAppOpenAdClosed").size)
        assertTrue(Elftown.IsAppOpenAdReady())
    }

    @Test
    fun adRevenueIsReportedAndAddedToTheRunningTotal() {
        val activity = startGame().get()
        Elftown.ShowInterstitialAd()
        idle()
        val revenue = jsonSent("_onApplovinRewardedVideoAdRevenuePaid").single()
        assertEquals(0.001, revenue.getDouble("revenue"), 0.0)
        assertEquals("AppLovin", revenue.getString("networkName"))
        assertEquals("YOUR_INTERSTITIAL_AD_UNIT_ID", revenue.getString("adUnitId"))
        // The 0.001 impression goes to the game, to Singular in USD and into the stored total;
        // 0.001 is below one cent, so no total is sent.
        assertTrue(logs("Singular").contains("ad revenue 0.001 USD from AppLovin"))
        assertEquals(0.001f, prefs(activity).getFloat("TotalAdsRevenue", -1f), 1e-6f)
        assertEquals(listOf<String>(), calls("_onApplovinRewardedVideoAdTotalRevenue"))
    }

    @Test
    fun adRevenueTotalPastOneCentIsReportedAndReset() {
        val activity = startGame().get()
        // 0.0095 stored plus one 0.001 impression gives 0.0105, past one cent, so the total is
        // sent in USD and the stored value is reset to 0.
        prefs(activity).edit().putFloat("TotalAdsRevenue", 0.0095f).commit()
        Elftown.ShowInterstitialAd()
        idle()
        val total = jsonSent("_onApplovinRewardedVideoAdTotalRevenue").single()
        assertEquals(0.0105, total.getDouble("totalRevenue"), 1e-6)
        assertEquals("USD", total.getString("currency"))
        assertEquals(0f, prefs(activity).getFloat("TotalAdsRevenue", -1f), 0f)
    }

    @Test
    fun customEventSendsTheJsonToGameAnalyticsAndReportsMalformedJson() {
        startGame()
        // The design event logs the raw parameter text after the name and an empty string adds
        // nothing; DefaultEventParameters writes no design event.
        Elftown.CustomEvent("level_up", "{\"level\":3}")
        Elftown.CustomEvent("tutorial_done", "")
        Elftown.DefaultEventParameters("{bad")
        assertEquals(listOf("design event level_up {\"level\":3}", "design event tutorial_done"),
            logs("GameAnalytics").filter { it.startsWith("design") })
        // The empty and the malformed parameters both reach Analytics.onException.
        assertEquals(2, logs("Analytics").size)
    }

    @Test
    fun goToRatingOpensTheStoreAppOrElseTheStorePage() {
        startGame()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        Elftown.GoToRating()
        assertEquals(Uri.parse("market://details?id=com.dtwb.avacity"), app.nextStartedActivity.data)

        // Once the market link resolves nowhere its start throws, and the store's web page, the
        // only intent given a ResolveInfo, opens instead, once.
        app.checkActivities(true)
        val page = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dtwb.avacity"))
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(page, ResolveInfo())
        Elftown.GoToRating()
        assertEquals(page.data, app.nextStartedActivity.data)
        assertNull(app.nextStartedActivity)
    }

    /**
     * The preferences file in which the ad revenue total is kept between impressions.
     */
    private fun prefs(activity: Context) = activity.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE)

    /** The JSON object that each call of func sent to the game as its one string argument. */
    private fun jsonSent(func: String) = calls(func).map { JSONObject(JSONObject("{\"v\":$it}").getString("v")) }
}
