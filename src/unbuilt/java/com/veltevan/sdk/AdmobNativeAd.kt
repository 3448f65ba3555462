/*
 * Shows an AdMob native ad as a bottom overlay on the global activity's window: it preloads one
 * ad, builds its view, attaches that view when asked, and removes it again. Every public call
 * posts to the UI thread, so the flags, the cached ad and its view are only touched there. A show
 * request is remembered in showRequested, so an ad that finishes loading later, or a call to
 * showIfRequested, puts it on screen. Destroying clears the cache and the request, then starts a
 * new preload.
 */
package com.veltevan.sdk

import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dtwb.avacity.R
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.nativead.CustomNativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView
import com.veltevan.mtsg.GlobalActivity
import java.lang.ref.WeakReference

object AdmobNativeAd {
    private const val TAG = "AdmobAd"
    private const val NATIVE_TAG = "admob_native_container"
    /**
     * True only after a load delivered an ad and its view was built; reset on failure and on
     * destroy.
     */
    private var isAdLoaded = false
    /**
     * Stops a second load request while one is still pending; cleared on success, on a load error
     * and on a thrown IllegalStateException, so a later preload can retry.
     */
    private var isAdLoading = false
    private var cachedNativeAd: NativeAd? = null
    private var cachedAdView: NativeAdView? = null
    /**
     * Held weakly so this object does not keep the container alive; destroyAdInternal also finds
     * it by tag if this is empty.
     */
    private var containerRef: WeakReference<FrameLayout>? = null
    /**
     * Set by every show attempt, even one that returns early, and cleared only by
     * destroyAdInternal.
     */
    private var showRequested = false

    private val container: FrameLayout? get() = containerRef?.get()

    /**
     * All entry points go through here, which is why the state needs no locking.
     */
    private fun runOnUiThread(action: () -> Unit) {
        GlobalActivity.app.runOnUiThread { action() }
    }

    // 直接用 Activity 自身的线程来保存 Ad 数据，无需加锁

    /**
     * 预加载原生广告，不自动展示
     */
    fun preloadNativeAd() {
        runOnUiThread {
            preloadNativeAdInternal()
        }
    }

    private fun preloadNativeAdInternal() {
        if (!AdmobAds.isInitialized()) {
            Log.d(TAG, "Native ad preload skipped: AdMob SDK not initialized")
            return
        }
        if ("".isBlank()) {
            Log.w(TAG, "Native ad preload skipped: ADMOB_NATIVE is empty")
            return
        }
        if (isAdLoading) {
            Log.d(TAG, "原生广告正在加载中...")
            return
        }

        isAdLoading = true
        Log.d(TAG, "预加载原生广告 (AdMob)")

        val adRequest = NativeAdRequest.Builder(
            "",
            listOf(NativeAd.NativeAdType.NATIVE)
        )
            .setMediaAspectRatio(NativeAd.NativeMediaAspectRatio.LANDSCAPE)
            .build()

        try {
            NativeAdLoader.load(adRequest, object : NativeAdLoaderCallback {
                override fun onAdLoadingCompleted() {
                    super.onAdLoadingCompleted()
                }

                override fun onBannerAdLoaded(ad: BannerAd) {
                    super.onBannerAdLoaded(ad)
                }

                override fun onCustomNativeAdLoaded(ad: CustomNativeAd) {
                    super.onCustomNativeAdLoaded(ad)
                }

                // Runs once the loader delivers a standard native ad; the other overrides only
                // defer to the defaults.
                override fun onNativeAdLoaded(nativeAd: NativeAd) {
                    Log.d(TAG, "原生广告预加载成功")
                    isAdLoading = false

                    // Frees any earlier ad before replacing it, so at most one native ad is held.
                    cachedNativeAd?.destroy()
                    cachedNativeAd = nativeAd
                    cachedAdView = createNativeAdView(nativeAd)
                    isAdLoaded = (cachedAdView != null)

                    Log.d(TAG, "AdmobNativeAd isAdLoaded = $isAdLoaded")

                    // Covers show being called before the load finished: showPreloadedAdInternal
                    // then started a preload, and this displays the ad as soon as it is ready.
                    if (showRequested && isAdLoaded) {
                        showPreloadedAdInternal()
                    }

                    nativeAd.adEventCallback = object : NativeAdEventCallback {
                        override fun onAdClicked() {
                            super.onAdClicked()
                        }

                        override fun onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent()
                        }

                        override fun onAdFailedToShowFullScreenContent(e: FullScreenContentError) {
                            super.onAdFailedToShowFullScreenContent(e)
                        }

                        override fun onAdImpression() {
                            super.onAdImpression()
                        }

                        override fun onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent()
                        }

                        override fun onAdSwipeGestureClicked() {
                            super.onAdSwipeGestureClicked()
                        }

                        override fun onCustomMuteThisAdReported() {
                            super.onCustomMuteThisAdReported()
                        }

                        override fun onAdPaid(value: AdValue) {
                            // valueMicros is in millionths of the currency unit, so 2,500 micros
                            // gives 0.0025; zero values are not reported.
                            val revenue = value.valueMicros / 1_000_000.0
                            if (revenue > 0) Singular.adRevenue(revenue) //广告价值回传Singular-广告归因统计
                        }
                    }
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    isAdLoading = false
                    isAdLoaded = false
                    Log.e(TAG, "Native ad preload failed: ${adError.message}")
                }
            })
        } catch (e: IllegalStateException) {
            // The load call can throw instead of reaching onAdFailedToLoad; both paths leave the
            // same reset state.
            isAdLoading = false
            isAdLoaded = false
            Log.e(TAG, "Native ad preload failed: ${e.message}")
        }
    }

    /**
     * 展示预加载完成的原生广告
     */
    fun showPreloadedAd() {
        runOnUiThread {
            showPreloadedAdInternal()
        }
    }

    private fun showPreloadedAdInternal() {
        // Recorded before the checks below, so a request made before the SDK is ready or the ad is
        // loaded is not lost.
        showRequested = true
        Log.d(TAG, "显示预加载完成的原生广告 showPreloadedAd")

        val activity = GlobalActivity.app

        if (!AdmobAds.isInitialized()) {
            Log.d(TAG, "Native ad show delayed: AdMob SDK not initialized")
            return
        }

        if (!isAdLoaded || cachedAdView == null || cachedNativeAd == null) {
            Log.w(TAG, "没有可展示的缓存原生广告")
            // The preload's success callback sees showRequested and calls back into this method.
            preloadNativeAdInternal()
            return
        }

        Log.d("PlayAdmobAd", "NativeAd")

        val decorView = activity.window.decorView as ViewGroup

        // ✅ 创建容器 View，添加原生广告
        val nativeAdContainer = FrameLayout(activity)
        // Full width and as tall as the ad, pinned to the bottom of the decor view.
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.BOTTOM
            // Raw pixels, not dp, so the gap on screen varies with display density.
            bottomMargin = 180 // 👈 设置距离底部的 pixel
        }
        nativeAdContainer.layoutParams = params
        nativeAdContainer.setBackgroundColor(Color.TRANSPARENT)
        // The tag lets destroyAdInternal find this container even after the weak reference is
        // gone.
        nativeAdContainer.tag = NATIVE_TAG
        containerRef = WeakReference(nativeAdContainer)

        // ✅ 添加广告容器进入 decorView
        (cachedAdView?.parent as? ViewGroup)?.removeView(cachedAdView)
        nativeAdContainer.addView(cachedAdView)
        decorView.addView(nativeAdContainer)
    }

    /**
     * Replays a show request that was made earlier and not cancelled by destroyAd.
     */
    fun showIfRequested() {
        runOnUiThread {
            if (showRequested) {
                showPreloadedAdInternal()
            }
        }
    }

    /**
     * Inflated without a parent so the view can later be moved between containers;
     * registerNativeAd binds the ad's assets and media to this view.
     */
    private fun createNativeAdView(nativeAd: NativeAd): NativeAdView {
        val adView = LayoutInflater.from(GlobalActivity.app)
            .inflate(R.layout.admob_native_ad_view, null) as NativeAdView

        val mediaView = adView.findViewById<MediaView>(R.id.admob_ad_media)

        adView.registerNativeAd(nativeAd, mediaView)
        return adView
    }

    /**
     * 移除原生广告视图，并预加载下一个广告
     */
    fun destroyAd() {
        runOnUiThread {
            destroyAdInternal()
        }
    }

    private fun destroyAdInternal() {
        // Cleared first so the preload started below will not show its ad automatically.
        showRequested = false
        Log.d(TAG, "========== 移除原生广告 (AdMob)")
        val activity = GlobalActivity.app
        val decorView = activity.window.decorView as ViewGroup

        container?.let { decorView.removeView(it); containerRef = null }
        // Also removes a tagged container that the weak reference no longer reaches.
        decorView.findViewWithTag<View>(NATIVE_TAG)?.let { decorView.removeView(it) }

        // The view is dropped together with its ad, so the next show needs a fresh load.
        cachedNativeAd?.destroy()
        cachedNativeAd = null
        cachedAdView = null
        isAdLoaded = false

        Log.d(TAG, "移除原生广告之后，再预加载下一个原生广告")
        // Skipped before SDK initialization, when the preload would only log and return.
        if (AdmobAds.isInitialized()) {
            preloadNativeAdInternal()
        }
    }
}
