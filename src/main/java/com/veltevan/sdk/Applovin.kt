/*
 * Wraps the AppLovin MAX SDK for one rewarded, one interstitial and one app-open ad unit held in
 * this singleton. First access to the object runs its init block, which starts SDK initialization.
 * Only when that completes does initAds create the three ads, attach their listeners and start
 * loading, so until then every ad field is null and the public ready, show and load calls do
 * nothing or return null. Listener callbacks reload ads after use or failure and report lifecycle
 * events to BaseElftown.nativeCall under the function-name constants. Paid revenue from every ad
 * goes through onAdRevenuePaid.
 */
package com.veltevan.sdk

import android.content.Context
import android.os.Bundle
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAppOpenAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.veltevan.mtsg.BaseElftown
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

object Applovin {
    /**
     * Function names passed as the first argument to BaseElftown.nativeCall; the revenue ones are
     * sent together with a JSON string.
     */
    private const val FuncOnRewardedVideoAdStart = "_onApplovinRewardedVideoAdStart"
    private const val FuncOnRewardedVideoAdEnd = "_onApplovinRewardedVideoAdEnd"
    private const val FuncOnRewardedVideoAdFailed = "_onApplovinRewardedVideoAdFailed"
    private const val FuncOnRewardedVideoAdHided = "_onApplovinRewardedVideoAdHided"
    private const val FuncOnRewardedVideoAdReward = "_onApplovinRewardedVideoAdReward"
    private const val FuncOnRewardedVideoAdTotalRevenue = "_onApplovinRewardedVideoAdTotalRevenue"
    private const val FuncOnRewardedVideoAdRevenuePaid = "_onApplovinRewardedVideoAdRevenuePaid"
    private const val FuncOnInterstitialAdClosed = "_onApplovinInterstitialAdClosed"
    private const val FuncOnAppOpenAdClosed = "_onApplovinAppOpenAdClosed"

    private var rewardedAd: MaxRewardedAd? = null
    /**
     * Counts consecutive rewarded load failures and is reset to zero on a successful load.
     */
    private var rewardedAdRetries = 0

    private var interstitialAd: MaxInterstitialAd? = null
    /**
     * Consecutive interstitial load failures; drives the backoff delay in onAdLoadFailed and is
     * reset on a successful load.
     */
    private var interstitialAdRetries = 0

    private var appOpenAd: MaxAppOpenAd? = null


    /**
     * Called for every ad format through the revenue listeners set in initAds. It always sends the
     * ad's details as JSON to nativeCall. For positive revenue it also logs an analytics event,
     * adds to the stored running total and passes the amount to Singular.
     */
    private fun onAdRevenuePaid(ad: MaxAd) {
        var totalRevenue = 0.0f
        val revenue = ad.revenue
        // Reads the country code from the SDK configuration, which is available here because
        // revenue listeners are only attached after initialization completes.
        val configuration = AppLovinSdk.getInstance(BaseElftown.activity).configuration
        val countryCode = configuration.countryCode
        val networkName = ad.networkName
        val id = ad.adUnitId
        val format = ad.format.label
        val placement = ad.placement
        val networkPlacement = ad.networkPlacement
        val revenuePrecision = ad.revenuePrecision
        val params = JSONObject().apply {
            put("countryCode", countryCode)
            put("networkName", networkName)
            put("adUnitId", id)
            put("adFormat", format)
            put("placement", placement)
            put("networkPlacement", networkPlacement)
            put("revenue", revenue)
            put("revenuePrecision", revenuePrecision)
        }.toString()
        BaseElftown.nativeCall(FuncOnRewardedVideoAdRevenuePaid, params)

        if (revenue > 0) {
            val bundle = Bundle().apply {
                putDouble("value", revenue)
                putString("currency", "USD")
                putString("adNetwork", networkName)
                putString("adFormat", format)
            }
            Google.analytics?.onCustomEvent("Ad_Impression_Revenue", bundle)

            // Revenue is accumulated until it exceeds 0.01, then reported and reset
            val prefs = BaseElftown.activity.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE)
            // Example: a stored 0.008 plus revenue 0.005 gives 0.013, which passes the threshold,
            // is reported and saved back as 0; a stored 0.004 plus 0.005 gives 0.009, which is
            // only saved.
            totalRevenue = prefs.getFloat("TotalAdsRevenue", 0.0f) + revenue.toFloat()
            if (totalRevenue > 0.01f) {
                BaseElftown.nativeCall(FuncOnRewardedVideoAdTotalRevenue, JSONObject().apply {
                    put("totalRevenue", totalRevenue)
                    put("currency", "USD")
                }.toString())

                val bundle = Bundle().apply {
                    putFloat("value", totalRevenue)
                    putString("currency", "USD")
                }
                Google.analytics?.onCustomEvent("Total_Ads_Revenue_001", bundle)
                totalRevenue = 0.0f
            }
            // Written on every positive revenue so the running total persists between sessions;
            // apply() saves asynchronously.
            prefs.edit().apply {
                putFloat("TotalAdsRevenue", totalRevenue)
                apply()
            }

            Singular.adRevenue(revenue)
        }
    }

    /**
     * Runs from the SDK initialization callback in init. Each ad is created, given its listener
     * and revenue listener, then loaded. The listeners reload the ad after it is displayed, hidden
     * or fails to display, so a fresh ad is requested as soon as the current one is used.
     */
    private fun initAds() {
        rewardedAd = MaxRewardedAd.getInstance("YOUR_REWARDED_AD_UNIT_ID", BaseElftown.activity).apply {
            this.setListener(object : MaxRewardedAdListener {
                override fun onAdLoaded(ad: MaxAd) {
                    rewardedAdRetries = 0
                }

                override fun onAdDisplayed(ad: MaxAd) {
                    // Loading the next rewarded ad starts as soon as this one is shown, before it
                    // is hidden.
                    rewardedAd?.loadAd()
                    BaseElftown.nativeCall(FuncOnRewardedVideoAdStart)
                }

                override fun onAdHidden(ad: MaxAd) {
                    rewardedAd?.loadAd()
                    BaseElftown.nativeCall(FuncOnRewardedVideoAdHided)
                }

                // Retries after a fixed 2000 ms in a coroutine, whatever the retry count.
                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    rewardedAdRetries++
                    GlobalScope.launch {
                        delay(2000)
                        rewardedAd?.loadAd()
                    }
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    rewardedAd?.loadAd()
                    BaseElftown.nativeCall(FuncOnRewardedVideoAdFailed)
                }

                override fun onAdClicked(ad: MaxAd) {

                }

                // The reward arrives as its own nativeCall, separate from the start and hide
                // events.
                override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                    BaseElftown.nativeCall(FuncOnRewardedVideoAdReward)
                }
            })
        }
        rewardedAd?.setRevenueListener { ad -> onAdRevenuePaid(ad) }
        rewardedAd?.loadAd()

        interstitialAd = MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID", BaseElftown.activity).apply {
            this.setListener(object : MaxAdListener {
                override fun onAdLoaded(ad: MaxAd) {
                    interstitialAdRetries = 0
                }

                override fun onAdDisplayed(ad: MaxAd) {}

                override fun onAdHidden(ad: MaxAd) {
                    interstitialAd?.loadAd()
                    BaseElftown.nativeCall(FuncOnInterstitialAdClosed)
                }

                override fun onAdClicked(ad: MaxAd) {}

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    interstitialAdRetries++
                    // Exponential backoff, capped at 2^6 seconds
                    val millisecond =
                        TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, interstitialAdRetries.toDouble())).toLong())
                    // Waits in a coroutine instead of blocking the callback. Example: after 1
                    // failure the delay is 2 s, after 3 failures 8 s, and from the 6th failure on
                    // it stays at 64 s.
                    GlobalScope.launch {
                        delay(millisecond)
                        interstitialAd?.loadAd()
                    }
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    interstitialAd?.loadAd()
                }
            })
        }
        interstitialAd?.setRevenueListener { ad -> onAdRevenuePaid(ad) }
        interstitialAd?.loadAd()

        appOpenAd = MaxAppOpenAd("YOUR_APP_OPEN_AD_UNIT_ID", BaseElftown.activity).apply {

            this.setListener(object : MaxAdListener {
                override fun onAdLoaded(ad: MaxAd) {

                }

                override fun onAdDisplayed(ad: MaxAd) {}

                override fun onAdHidden(ad: MaxAd) {
                    appOpenAd?.loadAd()
                    BaseElftown.nativeCall(FuncOnAppOpenAdClosed)
                }

                override fun onAdClicked(ad: MaxAd) {}

                // Nothing is retried here; a new app-open load starts only from showAppOpenAd when
                // no ad is ready, or after a hide or display failure.
                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    appOpenAd?.loadAd()
                }
            })
        }
        appOpenAd?.setRevenueListener { ad -> onAdRevenuePaid(ad) }
        appOpenAd?.loadAd()
    }

    /**
     * Runs once, on first access to the object, for example from Google.init. BaseElftown.activity
     * is used here, so it must be available by then. initAds is deferred to the completion
     * callback so the ads are only created after the SDK has initialized.
     */
    init {
        val initConfigBuilder = AppLovinSdkInitializationConfiguration.builder(
            "YOUR_APPLOVIN_SDK_KEY",
            BaseElftown.activity
        )
            .setMediationProvider("max")
        AppLovinSdk.getInstance(BaseElftown.activity)
            .initialize(initConfigBuilder.build()) { _ ->
                initAds()
            }
    }

    /**
     * Returns null rather than false while initAds has not yet run.
     */
    fun isRewardVideoAdReady() = rewardedAd?.isReady

    /**
     * Does nothing when no ad is ready; the outcome reaches callers only through the nativeCall
     * callbacks.
     */
    fun showRewardVideoAd() {
        if (rewardedAd?.isReady == true) {
            rewardedAd?.showAd(BaseElftown.activity)
        }
    }

    fun loadRewardVideoAd() {
        // Skips the request when an ad is already loaded or when initAds has not run.
        if (rewardedAd != null && !rewardedAd!!.isReady) {
            rewardedAd?.loadAd()
        }
    }

    fun isInterstitialAdReady() = interstitialAd?.isReady

    fun showInterstitialAd() {
        if (interstitialAd?.isReady == true) {
            interstitialAd?.showAd(BaseElftown.activity)
        }
    }

    fun loadInterstitialAd() {
        if (interstitialAd != null && !interstitialAd!!.isReady) {
            interstitialAd?.loadAd()
        }
    }

    /**
     * Shows a ready ad, otherwise starts a load so a later call can show it; unlike the other show
     * methods, no activity is passed.
     */
    fun showAppOpenAd() {
        if (appOpenAd?.isReady == true) {
            appOpenAd?.showAd()
        } else {
            appOpenAd?.loadAd()
        }
    }

    fun isAppOpenAdReady() = appOpenAd?.isReady
}
