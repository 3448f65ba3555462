/*
 * Keeps a hosting view supplied with banner ads by loading AdViews ahead of time, buffering them
 * in a cache, and swapping a loaded one onto the view when the current banner's refresh interval
 * runs out. load() starts requests, and the load callback adds each AdView to the cache. While
 * bannerState is READY_TO_ROTATE, that callback calls tryRotateBannerView, which pops a cached
 * banner, displays it, requests a replacement, then launches a poll that waits until the banner is
 * visible and hands it to scheduleRotation. scheduleRotation waits the per-source or default
 * refresh rate and rotates again. All coroutines run on one main-dispatcher scope, so bannerState,
 * rotationJob and the cache are changed from one thread, and destroy() cancels that scope.
 */
package com.google.android.ads.googlebannerrefresh

import android.os.Bundle
import com.google.android.ads.googlebannerrefresh.BannerRefreshLogger.Event
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRefreshCallback
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class BannerManager(
  private val bannerRefreshView: BannerRefreshView,
  private val configuration: BannerRefreshConfiguration,
  private val adRequestBuilder: BannerAdRequest.Builder,
  private val adLoadCallback: BannerRefreshViewAdLoadCallback
) {

  /**
   * READY_TO_ROTATE lets the next loaded banner be shown at once, WAITING_FOR_IMPRESSION means a
   * banner is displayed but not yet seen visible, and ACTIVE means a rotation timer is counting
   * down.
   */
  internal enum class BannerState {
    READY_TO_ROTATE,
    WAITING_FOR_IMPRESSION,
    ACTIVE
  }

  /**
   * SupervisorJob keeps one failing child coroutine from cancelling its siblings, and the Main
   * dispatcher serializes state changes with UI callbacks.
   */
  internal val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  internal val bannerCache = BannerCache()
  /**
   * Reset on every successful load and increased on every failed one.
   */
  internal val refreshBackoff =
    BannerRefreshBackoff(configuration.adsBufferSize, configuration.defaultRefreshRateInSeconds)
  internal val idleTimerController = IdleTimerController()

  /**
   * Starts ready so the first banner that finishes loading is displayed immediately.
   */
  internal var bannerState: BannerState = BannerState.READY_TO_ROTATE
  /**
   * Holds the single pending rotation; scheduleRotation does nothing while this job is active.
   */
  internal var rotationJob: Job? = null

  companion object {
    const val ADS_BUFFER_SIZE_KEY = "brb"
    const val DEFAULT_REFRESH_RATE_KEY = "brrd"
    const val REFRESH_RATE_OVERRIDES_KEY = "brro"
    const val PREVIOUS_REFRESH_RATE_KEY = "brrp"
    const val PREVIOUS_IDLE_TIME_KEY = "brpi"
    const val PREVIOUS_AD_SOURCE_ID_KEY = "brpas"
  }

  fun load(
    bannersToLoad: Int = 1,
    previousRefreshRateInSeconds: Int? = null,
    previousIdleTimeInSeconds: Int? = null,
    previousAdSourceId: String? = null
  ) {
    // Only the first request of a batch carries the previous-banner values; load(3, 30, 12, id)
    // sends them on request 0 and plain requests on 1 and 2.
    repeat(bannersToLoad) { index ->
      val adView = AdView(bannerRefreshView.context)
      val adRequest =
        if (index == 0) {
          buildAdRequest(
            previousRefreshRateInSeconds, previousIdleTimeInSeconds, previousAdSourceId
          )
        } else {
          buildAdRequest()
        }
      adView.loadAd(adRequest, createAdLoadCallback(adView))
      BannerRefreshLogger.log(Event.LoadAd, "", bannerRefreshView.id)
      // Cache insertion is posted to the scope rather than done inline.
      scope.launch { bannerCache.addUnloaded(adView) }
    }
  }

  private fun buildAdRequest(
    previousRefreshRateInSeconds: Int? = null,
    previousIdleTimeInSeconds: Int? = null,
    previousAdSourceId: String? = null
  ): BannerAdRequest {
    // Starts from the extras already set on the caller's builder, so caller extras are kept and
    // the library keys are added on top.
    val extras = adRequestBuilder.build().googleExtrasBundle
    extras.putInt("_noRefresh", 1)
    extras.putString("google-banner-refresh", "1.0.0")
    extras.putInt(ADS_BUFFER_SIZE_KEY, configuration.adsBufferSize)
    extras.putInt(DEFAULT_REFRESH_RATE_KEY, configuration.defaultRefreshRateInSeconds)
    val refreshRateOverridesBundle = Bundle()
    // Each configured ad source ID is written with its override in seconds into a nested bundle.
    configuration.adSourceRefreshRatesInSeconds.forEach { (key, value) ->
      refreshRateOverridesBundle.putInt(key, value)
    }
    extras.putBundle(REFRESH_RATE_OVERRIDES_KEY, refreshRateOverridesBundle)
    // The shared builder may still hold an earlier request's previous-banner values; a plain
    // request sends none.
    extras.remove(PREVIOUS_REFRESH_RATE_KEY)
    extras.remove(PREVIOUS_IDLE_TIME_KEY)
    extras.remove(PREVIOUS_AD_SOURCE_ID_KEY)
    if (previousRefreshRateInSeconds != null) {
      extras.putInt(PREVIOUS_REFRESH_RATE_KEY, previousRefreshRateInSeconds)
    }
    if (previousIdleTimeInSeconds != null) {
      extras.putInt(PREVIOUS_IDLE_TIME_KEY, previousIdleTimeInSeconds)
    }
    if (previousAdSourceId != null) {
      extras.putString(PREVIOUS_AD_SOURCE_ID_KEY, previousAdSourceId)
    }
    // The shared builder is changed in place, so each call writes its settings onto the same
    // builder before building.
    adRequestBuilder.setGoogleExtrasBundle(extras)
    adRequestBuilder.setRequestAgent("google-banner-refresh-1.0.0")
    return adRequestBuilder.build()
  }

  internal suspend fun tryRotateBannerView() {
    // Set first so that, if the cache is empty and this returns, the next successful load starts a
    // rotation through the load callback.
    bannerState = BannerState.READY_TO_ROTATE

    val bannerAdView = bannerCache.popLoadedBannerAd()
    if (bannerAdView == null) {
      // The idle timer measures how long the view waits for a fresh banner; its reading goes into
      // the next replacement request.
      idleTimerController.start()
      BannerRefreshLogger.log(Event.RotateFailure, "Starting idle timer.", bannerRefreshView.id)
      return
    }

    val currentBannerView = bannerRefreshView.currentAdView
    // Read before display replaces currentAdView, so it describes the outgoing banner.
    val previousAdSourceId =
      currentBannerView?.bannerAd?.responseInfo?.loadedAdSourceResponseInfo?.id
    // Set before display so loads that finish meanwhile stay in the cache instead of rotating
    // again.
    bannerState = BannerState.WAITING_FOR_IMPRESSION
    bannerRefreshView.display(bannerAdView)
    val idleTime = idleTimerController.getIdleTimeInSeconds()

    BannerRefreshLogger.log(
      Event.RotateSuccess,
      "Idle time: ${idleTime}s, Banners in cache: ${bannerCache.getLoadedSize()}.",
      bannerRefreshView.id
    )

    // The first display has no outgoing banner, so a plain request is sent; otherwise the
    // replacement request reports the outgoing banner's rate, the idle time and its source ID.
    if (currentBannerView == null) {
      load()
    } else {
      // With an outgoing source that has an override of 60, this gives 60; with no source ID or no
      // entry, it gives the default rate.
      val refreshRate =
        if (previousAdSourceId != null) {
          configuration.adSourceRefreshRatesInSeconds.getOrElse(previousAdSourceId) {
            configuration.defaultRefreshRateInSeconds
          }
        } else {
          configuration.defaultRefreshRateInSeconds
        }
      load(
        previousRefreshRateInSeconds = refreshRate,
        previousIdleTimeInSeconds = idleTime,
        previousAdSourceId = previousAdSourceId
      )
    }
    // Reset only after the idle time has been read into the request above.
    idleTimerController.resetAndStopTimer()

    val bannerAdSourceId = bannerAdView.bannerAd?.responseInfo?.loadedAdSourceResponseInfo?.id

    // Banners from these ad source IDs are neither polled for visibility nor scheduled for rotation
    if (bannerAdSourceId == "5450213213286189855" || bannerAdSourceId == "1215381445328257950") {
      return
    }

    // Checks every 5 seconds, so the rotation timer starts only once the banner can be seen; the
    // loop runs in its own coroutine so the caller is not held, and delay throws when the scope is
    // cancelled, which ends the loop.
    scope.launch {
      while (true) {
        if (AdUtil.isAdViewVisible(bannerAdView)) {
          scheduleRotation(bannerAdView)
          return@launch
        }
        delay(5000)
      }
    }
  }

  internal fun scheduleRotation(adView: AdView) {
    // Identity check: an impression from a banner that was already rotated away schedules nothing.
    if (adView !== bannerRefreshView.currentAdView) {
      return
    }
    // Both the visibility loop and the impression callback call this; the guard keeps one timer.
    if (rotationJob?.isActive == true) {
      return
    }
    val adSourceName = adView.bannerAd?.responseInfo?.loadedAdSourceResponseInfo?.name
    val adSourceId = adView.bannerAd?.responseInfo?.loadedAdSourceResponseInfo?.id
    val refreshRateOverride = adSourceId?.let { configuration.adSourceRefreshRatesInSeconds[it] }
    // An override of 45 gives (45, "Override"); a missing source ID or map entry gives (default,
    // "Default").
    val (refreshRateInSeconds, refreshRateType) =
      if (refreshRateOverride == null) {
        configuration.defaultRefreshRateInSeconds to "Default"
      } else {
        refreshRateOverride to "Override"
      }
    bannerState = BannerState.ACTIVE
    BannerRefreshLogger.log(
      Event.AdVisible,
      "Ad source name: ${adSourceName ?: ""}, " +
        "Ad source ID: ${adSourceId ?: ""}, " +
        "Refresh rate for ad source ID: $refreshRateInSeconds, " +
        "Refresh rate source: $refreshRateType.",
      bannerRefreshView.id
    )
    rotationJob =
      scope.launch {
        delay(refreshRateInSeconds * 1000L)
        // Cleared before rotating so that scheduleRotation for the next banner is not blocked by
        // this still-running job.
        rotationJob = null
        tryRotateBannerView()
      }
  }

  internal fun createAdLoadCallback(adView: AdView): AdLoadCallback<BannerAd> =
    object : AdLoadCallback<BannerAd> {
      override fun onAdLoaded(ad: BannerAd) {
        scope.launch {
          refreshBackoff.resetBackoff()
          bannerCache.addLoaded(adView)
          ad.setAdEventCallback(createAdEventCallback(adView))
          ad.setBannerAdRefreshCallback(createBannerAdRefreshCallback())
          BannerRefreshLogger.log(
            Event.LoadAdSuccess,
            "Ad source name: ${adView.bannerAd?.responseInfo?.loadedAdSourceResponseInfo?.name ?: ""}, " +
              "Ad source ID: ${adView.bannerAd?.responseInfo?.loadedAdSourceResponseInfo?.id ?: ""}, " +
              "Banners in cache:, ${bannerCache.getLoadedSize()}.",
            bannerRefreshView.id
          )
          // When a banner is already displayed or timed, the new ad simply waits in the cache for
          // the next rotation.
          if (bannerState != BannerState.READY_TO_ROTATE) {
            adLoadCallback.onAdLoaded()
            return@launch
          }
          // Rotation proceeds only when the cache reports at least one loaded banner.
          if (bannerCache.getLoadedSize() > 0) {
            tryRotateBannerView()
          }
          adLoadCallback.onAdLoaded()
        }
      }

      override fun onAdFailedToLoad(adError: LoadAdError) {
        // A failed request is retried on the same AdView after the current backoff, with a plain
        // request that has no previous-banner values.
        scope.launch {
          adLoadCallback.onAdFailedToLoad(adError)
          val adRequest = buildAdRequest()
          // Read before increaseBackoff, so this retry waits the value in effect when the failure
          // came in.
          val backoffInSeconds = refreshBackoff.getCurrentBackoffInSeconds()
          BannerRefreshLogger.log(
            Event.LoadAdFailure,
            "${backoffInSeconds}s until next retry.",
            bannerRefreshView.id
          )
          refreshBackoff.increaseBackoff()
          delay(backoffInSeconds * 1000L)
          adView.loadAd(adRequest, createAdLoadCallback(adView))
        }
      }
    }

  /**
   * An impression schedules rotation; every event is also forwarded to the view's listener when
   * one is set.
   */
  internal fun createAdEventCallback(adView: AdView): BannerAdEventCallback =
    object : BannerAdEventCallback {
      override fun onAdImpression() {
        // Rotation is scheduled on the scope before the listener hears of the impression.
        scope.launch {
          scheduleRotation(adView)
          bannerRefreshView.bannerAdEventCallback?.onAdImpression()
        }
      }

      override fun onAdClicked() {
        bannerRefreshView.bannerAdEventCallback?.onAdClicked()
      }

      override fun onAdPaid(value: AdValue) {
        bannerRefreshView.bannerAdEventCallback?.onAdPaid(value)
      }

      override fun onAdShowedFullScreenContent() {
        bannerRefreshView.bannerAdEventCallback?.onAdShowedFullScreenContent()
      }

      override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
        bannerRefreshView.bannerAdEventCallback?.onAdFailedToShowFullScreenContent(
          fullScreenContentError
        )
      }

      override fun onAdDismissedFullScreenContent() {
        bannerRefreshView.bannerAdEventCallback?.onAdDismissedFullScreenContent()
      }

      override fun onAppEvent(name: String, data: String?) {
        bannerRefreshView.bannerAdEventCallback?.onAppEvent(name, data)
      }
    }

  /**
   * Forwards refresh results to the view's listener only when one is set.
   */
  internal fun createBannerAdRefreshCallback(): BannerAdRefreshCallback =
    object : BannerAdRefreshCallback {
      override fun onAdRefreshed() {
        bannerRefreshView.bannerAdRefreshCallback?.onAdRefreshed()
      }

      override fun onAdFailedToRefresh(adError: LoadAdError) {
        bannerRefreshView.bannerAdRefreshCallback?.onAdFailedToRefresh(adError)
      }
    }

  /**
   * Cancelling the scope stops the pending rotation, the visibility loops and the retry delays;
   * rotationJob is cleared so no stale job is kept.
   */
  fun destroy() {
    bannerCache.destroy()
    scope.cancel()
    rotationJob = null
    idleTimerController.destroy()
  }
}
