/*
 * Wraps the Google Mobile Ads SDK for rewarded, interstitial and app-open full-screen ads. Events
 * go to the game through BaseElftown.nativeCall, and diagnostic JSON goes to
 * BaseElftown.reportAdmobDiagnostic. init runs SDK initialization on a background thread, then
 * initAds starts each format's preloader plus banner and native work. Every load, show and ready
 * check first tests mobileAdsInitialized, so calls made before initialization only report a skip.
 * A show polls an ad, attaches an event callback and records it in a showing* field, which the
 * callback clears on dismissal or failure; paid events flow into onAdRevenuePaid.
 */
package com.veltevan.sdk

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAd
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdPreloader
import com.google.android.libraries.ads.mobile.sdk.common.Ad
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration
import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdPreloader
import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdPreloader
import com.veltevan.mtsg.BaseElftown
import com.veltevan.mtsg.GlobalActivity
import org.json.JSONObject

/**
 * AdMob ads impl for RewardVideo/Interstitial/AppOpen ads.
 */
object AdmobAds {

    /**
     * Show calls log under "Play" + TAG instead, giving the tag "PlayAdmobAd".
     */
    private const val TAG = "AdmobAd"

    /**
     * These strings are passed verbatim as the function name to BaseElftown.nativeCall, so
     * changing one changes the name the receiving side sees.
     */
    private const val FuncOnRewardedVideoAdStart = "_onApplovinRewardedVideoAdStart"
    private const val FuncOnRewardedVideoAdHided = "_onApplovinRewardedVideoAdHided"
    private const val FuncOnRewardedVideoAdReward = "_onApplovinRewardedVideoAdReward"
    private const val FuncOnRewardedVideoAdFailed = "_onApplovinRewardedVideoAdFailed"
    /**
     * onAdRevenuePaid sends this name for every format (rewarded, interstitial, app open and
     * banner), not only rewarded ads.
     */
    private const val FuncOnRewardedVideoAdRevenuePaid = "_onApplovinRewardedVideoAdRevenuePaid"
    private const val FuncOnRewardedVideoAdTotalRevenue = "_onApplovinRewardedVideoAdTotalRevenue"
    private const val FuncOnInterstitialAdDisplayed = "_onApplovinInterstitialAdDisplayed"
    private const val FuncOnInterstitialAdClosed = "_onApplovinInterstitialAdClosed"
    private const val FuncOnAppOpenAdClosed = "_onApplovinAppOpenAdClosed"
    /**
     * Number of banner revenue events summed before one Singular.adRevenue call; for example,
     * eight banner events of 0.001 each produce a single call with 0.008.
     */
    private const val SingularBannerAdRevenueUploadTimes = 8

    /**
     * Written only by init's worker thread after MobileAds.initialize returns. It is volatile so
     * the UI-thread load, show and ready checks see the change without extra locking.
     */
    @Volatile
    private var mobileAdsInitialized = false

    /**
     * True from the init call until the worker thread finishes. It is cleared on both success and
     * exception, so a failed initialization can be started again by a later init call.
     */
    @Volatile
    private var mobileAdsInitializing = false

    /**
     * Each flag is set once its preloader start has been called and is never reset here, so later
     * start attempts for that format return at their guard.
     */
    private var interstitialPreloadingStarted = false
    private var appOpenPreloadingStarted = false
    private var rewardedPreloadingStarted = false

    /**
     * Banner revenue sum, in currency units, and the event count since the last flush. Both live
     * only in memory, unlike TotalAdsRevenue, which is stored in preferences.
     */
    private var bannerAdRevenue = 0.0
    private var bannerAdRevenueTimes = 0

    /**
     * The ad currently being shown for each format. It is set just before show and cleared on
     * dismissal, on failure or when show throws; the failure callbacks read it first to attach its
     * response info.
     */
    internal var showingInterstitialAd: InterstitialAd? = null
    internal var showingRewardedAd: RewardedAd? = null
    internal var showingAppOpenAd: AppOpenAd? = null
    /**
     * A rewarded ad loaded outside the preloader and used only when the preloader has none.
     * fallbackRewardedLoading keeps a second load from starting while one is in flight.
     */
    internal var fallbackRewardedAd: RewardedAd? = null
    internal var fallbackRewardedLoading = false

    /**
     * Every public load and show entry point goes through here, so the preloader and show calls
     * run on the UI thread of BaseElftown's current activity.
     */
    private fun runOnUiThread(action: () -> Unit) {
        BaseElftown.activity.runOnUiThread(action)
    }

    /**
     * Builds a payload holding the optional format and both init flags, then applies the caller's
     * fields. fill runs with the JSONObject as receiver, so callers write put(...) directly. The
     * result is sent under the stage name.
     */
    internal fun reportDiagnostic(
        stage: String,
        adFormat: String? = null,
        fill: JSONObject.() -> Unit = {}
    ) {
        val data = JSONObject()
        // A throwing put inside fill (org.json rejects NaN or infinite doubles, for example) is
        // logged here, and the stage is still reported with the fields added before the throw.
        try {
            if (adFormat != null) data.put("adFormat", adFormat)
            data.put("mobileAdsInitialized", mobileAdsInitialized)
            data.put("mobileAdsInitializing", mobileAdsInitializing)
            fill(data)
        } catch (e: Exception) {
            Log.e(TAG, "AdMob diagnostic fill failed: ${e.message}")
        }
        // This call sits outside the try, so every stage is reported even when filling failed.
        BaseElftown.reportAdmobDiagnostic(stage, data)
    }

    /**
     * A null responseInfo adds nothing. Its nullable top-level fields are added only when present,
     * while the winning ad source's fields are put directly, and org.json drops a key whose value
     * is null.
     */
    internal fun appendResponseInfo(data: JSONObject, responseInfo: ResponseInfo?) {
        if (responseInfo == null) return
        responseInfo.adapterClassName?.let { data.put("adapterClassName", it) }
        responseInfo.responseId?.let { data.put("responseId", it) }
        responseInfo.loadedAdSourceResponseInfo?.let { source ->
            data.put("adSourceName", source.name)
            data.put("adSourceId", source.id)
            data.put("adSourceInstanceName", source.instanceName)
            data.put("adSourceInstanceId", source.instanceId)
            data.put("adSourceAdapterClassName", source.adapterClassName)
        }
    }

    /**
     * Used when a show throws or fails. It pairs the ad's response info with the activity state at
     * that moment.
     */
    private fun appendShowContext(data: JSONObject, ad: Ad?) {
        appendResponseInfo(data, ad?.responseInfo)
        appendActivityState(data)
    }

    /**
     * When the activity is not a GlobalActivity, activityResumed is recorded as false rather than
     * left out.
     */
    private fun appendActivityState(data: JSONObject) {
        val activity = BaseElftown.activity
        data.put("hasWindowFocus", activity.hasWindowFocus())
        data.put("isFinishing", activity.isFinishing)
        data.put("isDestroyed", activity.isDestroyed)
        val globalActivity = activity as? GlobalActivity
        data.put("activityResumed", globalActivity?.isActivityResumed() ?: false)
    }

    /**
     * Adds the load error's code and message, plus the response info that came with the failure.
     */
    internal fun appendLoadError(data: JSONObject, adError: LoadAdError) {
        data.put("errorCode", adError.code)
        data.put("errorMessage", adError.message)
        appendResponseInfo(data, adError.responseInfo)
    }

    /**
     * Adds the show error's code and message, the mediation adapter's domain, code and message
     * when present, and the show context for the ad passed in.
     */
    internal fun appendShowError(
        data: JSONObject,
        fullScreenContentError: FullScreenContentError,
        ad: Ad?
    ) {
        data.put("errorCode", fullScreenContentError.code)
        data.put("errorMessage", fullScreenContentError.message)
        fullScreenContentError.mediationAdError?.let { mediationError ->
            data.put("mediationErrorDomain", mediationError.domain)
            data.put("mediationErrorCode", mediationError.code.toInt())
            data.put("mediationErrorMessage", mediationError.message)
        }
        appendShowContext(data, ad)
    }

    fun init() {
        // Both flags are checked, so a second init call returns here both during initialization
        // and after it has succeeded.
        if (mobileAdsInitialized || mobileAdsInitializing) {
            reportDiagnostic("sdk_init_skip_duplicate")
            return
        }
        // The flag is set on the caller's thread before the worker starts, so a repeat call made
        // while the worker runs hits the guard above.
        mobileAdsInitializing = true
        Log.d(TAG, "========== AdmobAds init")
        reportDiagnostic("sdk_init_start")
        // Test device IDs reach the SDK through the InitializationConfig built on the worker
        // thread.
        val requestConfiguration =
            RequestConfiguration.Builder()
                .setTestDeviceIds(listOf("YOUR_TEST_DEVICE_ID_1", "YOUR_TEST_DEVICE_ID_2"))
                .build()
        // Initialization and initAds both run on this plain thread; each load step in initAds then
        // posts its own work to the UI thread.
        Thread {
            try {
                // The trailing lambda reports adapter status on its own schedule, and the lines
                // after this call do not wait for it. The sdk_adapters_initialized stage therefore
                // has no fixed order relative to the stages below.
                MobileAds.initialize(
                    BaseElftown.activity,
                    InitializationConfig.Builder("YOUR_ADMOB_APP_ID")
                        .setRequestConfiguration(requestConfiguration)
                        .build()
                ) { initializationStatus ->
                    Log.d(TAG, "========== AdMob adapters initialized: $initializationStatus")
                    reportDiagnostic("sdk_adapters_initialized") {
                        put("initializationStatus", initializationStatus.toString())
                    }
                }
                // The flag must be set before initAds, because every load function skips work
                // while it is false.
                mobileAdsInitialized = true
                mobileAdsInitializing = false
                Log.d(TAG, "========== AdMob SDK initialized")
                reportDiagnostic("sdk_initialized_before_init_ads")
                initAds()
            } catch (e: Exception) {
                // Any exception leaves mobileAdsInitialized false and clears the in-progress flag,
                // so all ad calls keep skipping until init succeeds.
                mobileAdsInitializing = false
                Log.e(TAG, "========== AdMob SDK init failed (Google Play Services unavailable?): ${e.message}")
                reportDiagnostic("sdk_init_exception") {
                    put("errorMessage", e.message)
                }
            }
        }.start()
    }

    fun isInitialized(): Boolean = mobileAdsInitialized

    /**
     * Converts micros to currency units: valueMicros 2500 becomes 0.0025. Every event is forwarded
     * to the game first. Only positive amounts then feed analytics, the persisted running total,
     * and Singular, either once per event or in banner batches.
     */
    internal fun onAdRevenuePaid(adValue: AdValue, adUnitId: String, adFormat: String) {
        val revenue = adValue.valueMicros / 1_000_000.0
        val currency = adValue.currencyCode
        val revenuePrecision = adValue.precisionType

        val adInfo = JSONObject().apply {
            put("countryCode", "")
            put("networkName", "admob")
            put("adUnitId", adUnitId)
            put("adFormat", adFormat)
            put("placement", "")
            put("networkPlacement", "")
            put("revenue", revenue)
            put("revenuePrecision", revenuePrecision)
        }
        // This is sent before the positivity check, so the game also receives zero-revenue events.
        BaseElftown.nativeCall(FuncOnRewardedVideoAdRevenuePaid, adInfo.toString())

        // Zero or negative revenue stops here and touches neither the stored total nor the banner
        // batch.
        if (revenue <= 0.0) return

        val bundle = Bundle().apply {
            putDouble("value", revenue)
            putString("currency", currency)
            putString("adNetwork", "admob")
            putString("adFormat", adFormat)
        }
        Google.analytics?.onCustomEvent("Ad_Impression_Revenue", bundle)

        // The running total persists across launches as a Float in "GamePrefs" under
        // TotalAdsRevenue.
        val preferences = BaseElftown.activity.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE)
        // Worked example: a stored 0.004 plus 0.003 gives 0.007, which is saved unreported.
        // Another 0.005 then gives 0.012, which passes the strict > 0.01f test and is reported, so
        // 0 is saved. The sum is a Float, so small amounts round.
        var totalRevenue = preferences.getFloat("TotalAdsRevenue", 0f) + revenue.toFloat()
        // Report the accumulated revenue once it passes the threshold, then reset it.
        if (totalRevenue > 0.01f) {
            val totalInfo = JSONObject().apply {
                put("totalRevenue", totalRevenue)
                put("currency", currency)
            }
            // The total is labeled with the current event's currency, even though it may include
            // amounts from earlier events.
            BaseElftown.nativeCall(FuncOnRewardedVideoAdTotalRevenue, totalInfo.toString())

            val totalBundle = Bundle().apply {
                putFloat("value", totalRevenue)
                putString("currency", currency)
            }
            Google.analytics?.onCustomEvent("Total_Ads_Revenue_001", totalBundle)
            // Resetting here makes the write below store zero after a report, and the plain sum
            // otherwise.
            totalRevenue = 0f
        }

        // SharedPreferences.apply updates the in-memory value at once and writes to disk in the
        // background, so the next event reads the new total.
        preferences.edit()
            .putFloat("TotalAdsRevenue", totalRevenue)
            .apply()

        // The format is compared without regard to case. None of this object's own callbacks pass
        // BANNER; they pass REWARDED, INTERSTITIAL or APP_OPEN.
        if (adFormat.equals("BANNER", ignoreCase = true)) {
            bannerAdRevenueTimes += 1
            bannerAdRevenue += revenue
            // On the eighth banner event, the accumulated sum is sent and both counters restart
            // from zero.
            if (bannerAdRevenueTimes >= SingularBannerAdRevenueUploadTimes) {
                Singular.adRevenue(bannerAdRevenue)
                bannerAdRevenue = 0.0
                bannerAdRevenueTimes = 0
            }
        } else {
            // Non-banner formats go to Singular once per positive event, unbatched.
            Singular.adRevenue(revenue)
        }
    }

    /**
     * Runs on the init worker thread right after mobileAdsInitialized becomes true. The three
     * full-screen loaders post to the UI thread, then banner and native work is started.
     */
    private fun initAds() {
        reportDiagnostic("init_ads_start")
        loadRewardVideoAd()
        loadInterstitialAd()
        loadAppOpenAd()
        AdmobBannerAd.startPreloading()
        AdmobNativeAd.preloadNativeAd()
        // Banner/Native may have been requested before AdMob init. Resume pending creation
        // now that mobileAdsInitialized=true.
        AdmobBannerAd.showIfRequested()
        AdmobNativeAd.showIfRequested()
        Log.d(TAG, "========== AdmobAds initAds")
    }

    /**
     * One factory serves all three preloaders, with the format used only as a label. These
     * callbacks only log and report; ads are taken from the buffer by pollAd in the show
     * functions.
     */
    private fun createPreloadCallback(adFormat: String): PreloadCallback {
        return object : PreloadCallback {
            override fun onAdPreloaded(preloadId: String, responseInfo: ResponseInfo) {
                Log.d(TAG, "$adFormat preload available: $preloadId, responseInfo=$responseInfo")
                reportDiagnostic("preload_available", adFormat) {
                    put("preloadId", preloadId)
                    appendResponseInfo(this, responseInfo)
                }
            }

            /**
             * Reported only; nothing here restarts preloading or loads a fallback.
             */
            override fun onAdsExhausted(preloadId: String) {
                Log.d(TAG, "$adFormat preload exhausted: $preloadId")
                reportDiagnostic("preload_exhausted", adFormat) {
                    put("preloadId", preloadId)
                }
            }

            override fun onAdFailedToPreload(preloadId: String, adError: LoadAdError) {
                Log.e(TAG, "$adFormat preload failed: $preloadId, ${adError.message}")
                reportDiagnostic("preload_failed", adFormat) {
                    put("preloadId", preloadId)
                    appendLoadError(this, adError)
                }
            }
        }
    }

    // ===================== Reward Video =====================
    fun loadRewardVideoAd() {
        // Both steps run on the UI thread and each checks initialization itself. The preloader
        // starts at most once, and a fallback ad is requested only if none is held or loading.
        runOnUiThread {
            startRewardedPreloadingInternal()
            loadFallbackRewardedAdInternal()
        }
    }

    private fun startRewardedPreloadingInternal() {
        // Before init, this reports a skip and leaves rewardedPreloadingStarted false, so a later
        // call can still start the preloader.
        if (!mobileAdsInitialized) {
            Log.d(TAG, "Rewarded preload skipped: AdMob SDK not initialized")
            reportDiagnostic("preload_skip_not_initialized", "Rewarded")
            return
        }
        if (rewardedPreloadingStarted) return

        // Buffer size 3, through normalizeBufferSize: a positive receiver stays as it is, so this
        // yields 3.
        val preloadConfig =
            PreloadConfiguration(
                AdRequest.Builder("YOUR_REWARDED_AD_UNIT_ID").build(),
                3.normalizeBufferSize(3)
            )
        val loaderStarted =
            RewardedAdPreloader.start(
                "YOUR_REWARDED_AD_UNIT_ID",
                preloadConfig,
                createPreloadCallback("Rewarded")
            )
        // Once set, later calls from loadRewardVideoAd or the not-ready path return at the guard
        // above.
        rewardedPreloadingStarted = true
        Log.d(TAG, "Rewarded preloading started=$loaderStarted, buffer=${preloadConfig.bufferSize}")
        reportDiagnostic("preload_start", "Rewarded") {
            put("started", loaderStarted)
            put("bufferSize", preloadConfig.bufferSize)
        }
    }

    private fun loadFallbackRewardedAdInternal() {
        // Loads only after init, with no load in flight and no unused fallback held, so at most
        // one fallback ad exists at a time.
        if (!mobileAdsInitialized || fallbackRewardedLoading || fallbackRewardedAd != null) return

        fallbackRewardedLoading = true
        Log.d(TAG, "Rewarded fallback loading")
        reportDiagnostic("fallback_load_start", "Rewarded")
        RewardedAd.load(
            AdRequest.Builder("YOUR_REWARDED_AD_UNIT_ID").build(),
            object : AdLoadCallback<RewardedAd> {
                override fun onAdLoaded(ad: RewardedAd) {
                    // The loading flag is cleared in both outcomes, so the next loadRewardVideoAd
                    // or not-ready show can try again. A failure is not retried from here.
                    fallbackRewardedLoading = false
                    fallbackRewardedAd = ad
                    Log.d(TAG, "Rewarded fallback loaded")
                    reportDiagnostic("fallback_loaded", "Rewarded")
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    fallbackRewardedLoading = false
                    fallbackRewardedAd = null
                    Log.e(
                        TAG,
                        "Rewarded fallback load failed: ${adError.code}, ${adError.message}, responseInfo=${adError.responseInfo}"
                    )
                    reportDiagnostic("fallback_load_failed", "Rewarded") {
                        appendLoadError(this, adError)
                    }
                }
            }
        )
    }

    /**
     * Declares InterruptedException for Java callers. The result is true when either the preloader
     * buffer or the fallback holds an ad.
     */
    @Throws(InterruptedException::class)
    fun isRewardVideoAdReady(): Boolean {
        if (!mobileAdsInitialized) return false
        return RewardedAdPreloader.isAdAvailable("YOUR_REWARDED_AD_UNIT_ID") ||
                fallbackRewardedAd != null
    }

    fun showRewardVideoAd() {
        runOnUiThread {
            showRewardVideoAdInternal()
        }
    }

    private fun showRewardVideoAdInternal() {
        // Unlike the interstitial and app-open paths, the rewarded path tells the game about a
        // skipped show with the Failed call.
        if (!mobileAdsInitialized) {
            Log.d(TAG, "Rewarded ad show skipped: AdMob SDK not initialized")
            reportDiagnostic("show_skip_not_initialized", "Rewarded")
            BaseElftown.nativeCall(FuncOnRewardedVideoAdFailed)
            return
        }

        // The preloader buffer is used first. The fallback is taken only when pollAd returns null,
        // and it is cleared immediately, so one ad is never shown twice.
        val ad =
            RewardedAdPreloader.pollAd("YOUR_REWARDED_AD_UNIT_ID")
                ?: fallbackRewardedAd?.also {
                    fallbackRewardedAd = null
                }
        // When neither source has an ad, the code retries both sources (each skips if already
        // started or in flight) and reports Failed to the game right away rather than waiting.
        if (ad == null) {
            Log.d(TAG, "Rewarded ad not ready")
            reportDiagnostic("show_not_ready", "Rewarded") {
                put("hasFallbackLoading", fallbackRewardedLoading)
                put("preloadingStarted", rewardedPreloadingStarted)
            }
            startRewardedPreloadingInternal()
            loadFallbackRewardedAdInternal()
            BaseElftown.nativeCall(FuncOnRewardedVideoAdFailed)
            return
        }

        // The callback is attached before show so display, dismissal, failure and paid events all
        // reach it.
        ad.adEventCallback = createRewardedAdEventCallback()
        // Recorded so the failure callback can attach this ad's response info before clearing it.
        showingRewardedAd = ad
        Log.d("Play$TAG", "RewardedVideoAd")
        reportDiagnostic("show_call", "Rewarded") {
            appendResponseInfo(this, ad.responseInfo)
        }
        try {
            ad.show(
                BaseElftown.activity,
                object : OnUserEarnedRewardListener {
                    // Reward is a separate signal from dismissal, so the game may receive Reward
                    // before Hided, or Hided without Reward.
                    override fun onUserEarnedReward(reward: RewardItem) {
                        Log.d(TAG, "User earned reward: ${reward.amount} ${reward.type}")
                        reportDiagnostic("reward_earned", "Rewarded") {
                            put("rewardAmount", reward.amount)
                            put("rewardType", reward.type)
                        }
                        BaseElftown.nativeCall(FuncOnRewardedVideoAdReward)
                    }
                }
            )
        } catch (e: Exception) {
            // When show throws, no callback will clear the field, so it is cleared here. The game
            // is told Failed, and loadRewardVideoAd refills the fallback, which was emptied by the
            // poll if it was used.
            showingRewardedAd = null
            Log.e(TAG, "Rewarded ad show exception: ${e.message}")
            reportDiagnostic("show_exception", "Rewarded") {
                put("errorMessage", e.message)
                appendShowContext(this, ad)
            }
            BaseElftown.nativeCall(FuncOnRewardedVideoAdFailed)
            loadRewardVideoAd()
        }
    }

    private fun createRewardedAdEventCallback(): RewardedAdEventCallback {
        return object : RewardedAdEventCallback {
            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "Rewarded ad displayed")
                reportDiagnostic("show_displayed", "Rewarded")
                // Start is sent when the ad actually appears, not when show is called.
                BaseElftown.nativeCall(FuncOnRewardedVideoAdStart)
            }

            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "Rewarded ad dismissed")
                reportDiagnostic("show_dismissed", "Rewarded")
                // Each dismissal triggers a reload, so a fallback is requested again after every
                // shown ad.
                showingRewardedAd = null
                BaseElftown.nativeCall(FuncOnRewardedVideoAdHided)
                loadRewardVideoAd()
            }

            override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
                Log.e(TAG, "Rewarded ad failed to show: ${fullScreenContentError.message}")
                reportDiagnostic("show_failed", "Rewarded") {
                    // showingRewardedAd is read for the report before the next line clears it.
                    appendShowError(this, fullScreenContentError, showingRewardedAd)
                }
                showingRewardedAd = null
                BaseElftown.nativeCall(FuncOnRewardedVideoAdFailed)
                loadRewardVideoAd()
            }

            override fun onAdPaid(value: AdValue) {
                // The raw micros are reported for diagnostics before conversion in
                // onAdRevenuePaid.
                reportDiagnostic("ad_paid", "Rewarded") {
                    put("valueMicros", value.valueMicros)
                    put("currencyCode", value.currencyCode)
                    put("precisionType", value.precisionType)
                }
                onAdRevenuePaid(value, "YOUR_REWARDED_AD_UNIT_ID", "REWARDED")
            }
        }
    }

    // ===================== Interstitial =====================
    fun loadInterstitialAd() {
        // Unlike the rewarded path, interstitials have no fallback load; only the preloader is
        // started.
        runOnUiThread {
            startInterstitialPreloadingInternal()
        }
    }

    internal fun startInterstitialPreloadingInternal() {
        // Before init, the started flag stays false, so a later call can still start the
        // preloader.
        if (!mobileAdsInitialized) {
            Log.d(TAG, "Interstitial preload skipped: AdMob SDK not initialized")
            reportDiagnostic("preload_skip_not_initialized", "Interstitial")
            return
        }
        if (interstitialPreloadingStarted) return

        // Buffer size 3, passed through normalizeBufferSize unchanged.
        val preloadConfig =
            PreloadConfiguration(
                AdRequest.Builder("YOUR_INTERSTITIAL_AD_UNIT_ID").build(),
                3.normalizeBufferSize(3)
            )
        val loaderStarted =
            InterstitialAdPreloader.start(
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                preloadConfig,
                createPreloadCallback("Interstitial")
            )
        // Once set, restart attempts from the show and failure paths return at the guard above.
        interstitialPreloadingStarted = true
        Log.d(TAG, "Interstitial preloading started=$loaderStarted, buffer=${preloadConfig.bufferSize}")
        reportDiagnostic("preload_start", "Interstitial") {
            put("started", loaderStarted)
            put("bufferSize", preloadConfig.bufferSize)
        }
    }

    /**
     * Declares InterruptedException for Java callers. Readiness comes only from the preloader
     * buffer.
     */
    @Throws(InterruptedException::class)
    fun isInterstitialAdReady(): Boolean {
        if (!mobileAdsInitialized) return false
        return InterstitialAdPreloader.isAdAvailable("YOUR_INTERSTITIAL_AD_UNIT_ID")
    }

    fun showInterstitialAd() {
        runOnUiThread {
            showInterstitialAdInternal()
        }
    }

    private fun showInterstitialAdInternal() {
        // Before init, this returns without any nativeCall, so the game gets no signal for a
        // skipped show.
        if (!mobileAdsInitialized) {
            Log.d(TAG, "Interstitial ad show skipped: AdMob SDK not initialized")
            reportDiagnostic("show_skip_not_initialized", "Interstitial")
            return
        }

        val ad = InterstitialAdPreloader.pollAd("YOUR_INTERSTITIAL_AD_UNIT_ID")
        // The not-ready path also sends nothing to the game; it only retries the preloader start.
        if (ad == null) {
            Log.d(TAG, "Interstitial ad not ready")
            reportDiagnostic("show_not_ready", "Interstitial") {
                put("preloadingStarted", interstitialPreloadingStarted)
            }
            startInterstitialPreloadingInternal()
            return
        }

        // Attached before show so display, dismissal, failure and paid events reach this ad's
        // callback.
        ad.adEventCallback = createInterstitialAdEventCallback()
        showingInterstitialAd = ad
        Log.d("Play$TAG", "InterstitialAd")
        reportDiagnostic("show_call", "Interstitial") {
            appendResponseInfo(this, ad.responseInfo)
        }
        try {
            ad.show(BaseElftown.activity)
        } catch (e: Exception) {
            // No callback will clear the field after a throw, so it is cleared here. The game is
            // not notified in this branch.
            showingInterstitialAd = null
            Log.e(TAG, "Interstitial ad show exception: ${e.message}")
            reportDiagnostic("show_exception", "Interstitial") {
                put("errorMessage", e.message)
                appendShowContext(this, ad)
            }
            startInterstitialPreloadingInternal()
        }
    }

    private fun createInterstitialAdEventCallback(): InterstitialAdEventCallback {
        return object : InterstitialAdEventCallback {
            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "Interstitial ad displayed")
                reportDiagnostic("show_displayed", "Interstitial")
                // Displayed is the only start signal the game receives for interstitials.
                BaseElftown.nativeCall(FuncOnInterstitialAdDisplayed)
            }

            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "Interstitial ad dismissed")
                reportDiagnostic("show_dismissed", "Interstitial")
                showingInterstitialAd = null
                // Closed is sent on dismissal only; the failure callback below does not notify the
                // game.
                BaseElftown.nativeCall(FuncOnInterstitialAdClosed)
            }

            override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
                Log.e(TAG, "Interstitial ad failed to show: ${fullScreenContentError.message}")
                reportDiagnostic("show_failed", "Interstitial") {
                    // The ad is read for the report before being cleared on the next line.
                    appendShowError(this, fullScreenContentError, showingInterstitialAd)
                }
                showingInterstitialAd = null
                startInterstitialPreloadingInternal()
            }

            override fun onAdPaid(value: AdValue) {
                reportDiagnostic("ad_paid", "Interstitial") {
                    put("valueMicros", value.valueMicros)
                    put("currencyCode", value.currencyCode)
                    put("precisionType", value.precisionType)
                }
                // Revenue is routed with format INTERSTITIAL, so it is counted per event rather
                // than batched.
                onAdRevenuePaid(value, "YOUR_INTERSTITIAL_AD_UNIT_ID", "INTERSTITIAL")
            }
        }
    }

    // ===================== App Open =====================
    fun loadAppOpenAd() {
        // Only the app-open preloader is started; there is no fallback load.
        runOnUiThread {
            startAppOpenPreloadingInternal()
        }
    }

    internal fun startAppOpenPreloadingInternal() {
        // Before init, the started flag stays false, so a later call can still start the
        // preloader.
        if (!mobileAdsInitialized) {
            Log.d(TAG, "App open preload skipped: AdMob SDK not initialized")
            reportDiagnostic("preload_skip_not_initialized", "AppOpen")
            return
        }
        if (appOpenPreloadingStarted) return

        // Buffer size 2, smaller than the other two formats, passed through normalizeBufferSize
        // unchanged.
        val preloadConfig =
            PreloadConfiguration(
                AdRequest.Builder("YOUR_APP_OPEN_AD_UNIT_ID").build(),
                2.normalizeBufferSize(2)
            )
        val loaderStarted =
            AppOpenAdPreloader.start(
                "YOUR_APP_OPEN_AD_UNIT_ID",
                preloadConfig,
                createPreloadCallback("AppOpen")
            )
        // Once set, restart attempts from the show and failure paths return at the guard above.
        appOpenPreloadingStarted = true
        Log.d(TAG, "App open preloading started=$loaderStarted, buffer=${preloadConfig.bufferSize}")
        reportDiagnostic("preload_start", "AppOpen") {
            put("started", loaderStarted)
            put("bufferSize", preloadConfig.bufferSize)
        }
    }

    /**
     * Declares InterruptedException for Java callers. Readiness comes only from the preloader
     * buffer.
     */
    @Throws(InterruptedException::class)
    fun isAppOpenAdReady(): Boolean {
        if (!mobileAdsInitialized) return false
        return AppOpenAdPreloader.isAdAvailable("YOUR_APP_OPEN_AD_UNIT_ID")
    }

    fun showAppOpenAd() {
        runOnUiThread {
            showAppOpenAdInternal()
        }
    }

    private fun showAppOpenAdInternal() {
        // Before init, this returns without any nativeCall.
        if (!mobileAdsInitialized) {
            Log.d(TAG, "App open ad show skipped: AdMob SDK not initialized")
            reportDiagnostic("show_skip_not_initialized", "AppOpen")
            return
        }

        val ad = AppOpenAdPreloader.pollAd("YOUR_APP_OPEN_AD_UNIT_ID")
        // The not-ready path sends nothing to the game and retries the preloader start.
        if (ad == null) {
            Log.d(TAG, "App open ad not ready, loading...")
            reportDiagnostic("show_not_ready", "AppOpen") {
                put("preloadingStarted", appOpenPreloadingStarted)
            }
            startAppOpenPreloadingInternal()
            return
        }

        // Attached before show so the event callbacks below fire for this ad.
        ad.adEventCallback = createAppOpenAdEventCallback()
        showingAppOpenAd = ad
        Log.d("Play$TAG", "AppOpenAd")
        reportDiagnostic("show_call", "AppOpen") {
            appendResponseInfo(this, ad.responseInfo)
        }
        try {
            ad.show(BaseElftown.activity)
        } catch (e: Exception) {
            // No callback will clear the field after a throw, so it is cleared here without
            // notifying the game.
            showingAppOpenAd = null
            Log.e(TAG, "App open ad show exception: ${e.message}")
            reportDiagnostic("show_exception", "AppOpen") {
                put("errorMessage", e.message)
                appendShowContext(this, ad)
            }
            startAppOpenPreloadingInternal()
        }
    }

    private fun createAppOpenAdEventCallback(): AppOpenAdEventCallback {
        return object : AppOpenAdEventCallback {
            /**
             * Display is reported only as a diagnostic; no nativeCall is made for app-open start.
             */
            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "App open ad displayed")
                reportDiagnostic("show_displayed", "AppOpen")
            }

            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "App open ad dismissed")
                reportDiagnostic("show_dismissed", "AppOpen")
                showingAppOpenAd = null
                // The game receives a signal for app-open ads only when one is dismissed.
                BaseElftown.nativeCall(FuncOnAppOpenAdClosed)
            }

            override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
                Log.e(TAG, "App open ad failed to show: ${fullScreenContentError.message}")
                reportDiagnostic("show_failed", "AppOpen") {
                    // The ad is read for the report before being cleared on the next line.
                    appendShowError(this, fullScreenContentError, showingAppOpenAd)
                }
                showingAppOpenAd = null
                startAppOpenPreloadingInternal()
            }

            override fun onAdPaid(value: AdValue) {
                reportDiagnostic("ad_paid", "AppOpen") {
                    put("valueMicros", value.valueMicros)
                    put("currencyCode", value.currencyCode)
                    put("precisionType", value.precisionType)
                }
                // Revenue is routed with format APP_OPEN and counted per event.
                onAdRevenuePaid(value, "YOUR_APP_OPEN_AD_UNIT_ID", "APP_OPEN")
            }
        }
    }

}

/**
 * Returns the receiver when it is positive and the default otherwise: 3.normalizeBufferSize(3) is
 * 3, and 0.normalizeBufferSize(2) is 2.
 */
private fun Int.normalizeBufferSize(defaultValue: Int): Int = if (this > 0) this else defaultValue
