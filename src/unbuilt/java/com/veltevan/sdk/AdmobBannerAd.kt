/*
 * Keeps a single banner anchored to the bottom of the activity's content view, found again through
 * its view tag. startPreloading attaches it hidden and starts loading, show makes it visible, hide
 * destroys the loaded ad but leaves the container attached, and destroy removes the container
 * entirely. The three fields are shared by all of these and by the load callback, and view work is
 * posted to the UI thread. Loading needs AdMob to be initialized; show records its request first
 * so showIfRequested can replay it later.
 */
package com.veltevan.sdk

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.ads.googlebannerrefresh.BannerRefreshConfiguration
import com.google.android.ads.googlebannerrefresh.BannerRefreshView
import com.google.android.ads.googlebannerrefresh.BannerRefreshViewAdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRefreshCallback
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.veltevan.mtsg.GlobalActivity

/**
 * AdMob Banner 广告控制器，封装请求、生命周期和关联渠道刷新策略。
 */
object AdmobBannerAd {
    private const val TAG = "AdmobAd"
    private const val BANNER_TAG = "admob_banner_container"
    /**
     * Refresh interval for every ad source not listed in createAdSourceRefreshRates.
     */
    private const val DEFAULT_REFRESH_SECONDS: Int = 10
    private const val MIN_ADMOB_NETWORK_REFRESH_SECONDS: Int = 30
    private const val INMOBI_REFRESH_SECONDS: Int = 20
    private const val DT_EXCHANGE_REFRESH_SECONDS: Int = 20
    private const val PUBMATIC_OPENWRAP_REFRESH_SECONDS: Int = 30
    private const val CHARTBOOST_REFRESH_SECONDS: Int = 30

    /**
     * Kept so the load callback, hide and destroy reach the same view that ensureBannerView
     * attached.
     */
    private var bannerRefreshView: BannerRefreshView? = null
    /**
     * Set by show and cleared by hide and destroy; showIfRequested reads it to repeat a show that
     * came too early.
     */
    private var showRequested: Boolean = false
    /**
     * Stops ensureBannerView from loading the same view twice; hide and destroy reset it so the
     * next show loads again.
     */
    private var bannerLoadStarted: Boolean = false

    /** 只预创建 Banner 视图和开始加载，保持默认隐藏。 */
    fun startPreloading() {
        // Without initialization the call is dropped rather than queued.
        if (!AdmobAds.isInitialized()) {
            Log.d(TAG, "Banner preload delayed: AdMob SDK not initialized")
            return
        }
        GlobalActivity.app.runOnUiThread {
            ensureBannerView(visible = false)
        }
    }

    /** 第一次明确显示后，之后加载成功也保持显示。 */
    fun show() {
        Log.d(TAG, "Banner show")
        // Recorded before the initialization check so a show that returns early can still be
        // replayed by showIfRequested.
        showRequested = true
        if (!AdmobAds.isInitialized()) {
            Log.d(TAG, "Banner show delayed: AdMob SDK not initialized")
            return
        }
        GlobalActivity.app.runOnUiThread {
            ensureBannerView(visible = true)
        }
    }

    /** 补齐之前请求过的 Banner 显示状态。 */
    fun showIfRequested() {
        // The flag is read on the UI thread, and show then posts its own view work there.
        GlobalActivity.app.runOnUiThread {
            if (showRequested) {
                show()
            }
        }
    }

    private fun loadBanner(refreshView: BannerRefreshView) {
        // Configuration and callbacks are set before load so the first request already uses them.
        refreshView.configuration = createBannerRefreshConfiguration()
        refreshView.bannerAdEventCallback = createBannerAdEventCallback()
        refreshView.bannerAdRefreshCallback = createBannerAdRefreshCallback()
        refreshView.load(
            createBannerAdRequestBuilder(),
            createBannerAdLoadCallback(),
        )
        bannerLoadStarted = true
    }

    private fun ensureBannerView(visible: Boolean) {
        val app = GlobalActivity.app

        val rootView = app.findViewById<ViewGroup>(android.R.id.content)
        if (rootView == null) {
            Log.e(TAG, "找不到 content 视图")
            return
        }

        // A container left attached by an earlier call or by hide is reused and only its
        // visibility changes.
        val existing = rootView.findViewWithTag<View>(BANNER_TAG)
        if (existing != null) {
            existing.visibility = if (visible) View.VISIBLE else View.GONE
            bannerRefreshView = bannerRefreshView
                ?: (existing as? ViewGroup)?.getChildAt(0) as? BannerRefreshView
            // After hide the field still holds the same view, and because bannerLoadStarted was
            // reset it is loaded again here.
            if (bannerRefreshView != null && !bannerLoadStarted) {
                loadBanner(bannerRefreshView!!)
            }
            return
        }

        val bannerHeightDp = 50
        val density = app.resources.displayMetrics.density
        // 50 dp to pixels, truncated by toInt: at density 2.75, 50 × 2.75 = 137.5 gives 137 px.
        val bannerHeightPx = (bannerHeightDp * density).toInt()
        bannerRefreshView = BannerRefreshView(app).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                bannerHeightPx,
            ).apply {
                gravity = android.view.Gravity.CENTER_HORIZONTAL
            }
        }

        // Full width and as tall as its child, pinned to the bottom of the content frame with a
        // transparent background.
        val bannerContainer = FrameLayout(app).apply {
            tag = BANNER_TAG
            visibility = if (visible) View.VISIBLE else View.GONE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = android.view.Gravity.BOTTOM
            }
            setBackgroundColor(0)
            addView(bannerRefreshView)
        }

        Log.d("PlayAdmobAd", "BannerAd")
        rootView.addView(bannerContainer)
        // Loading starts only after the container is attached to the content view.
        loadBanner(bannerRefreshView!!)
        Log.d(TAG, if (visible) "Banner 添加到底部" else "Banner 已隐藏预加载")
    }

    private fun createBannerAdRequestBuilder(): BannerAdRequest.Builder {
        val adUnitId = "ca-app-pub-0000000000000000/0000000000"

        return BannerAdRequest.Builder(
            adUnitId,
            AdSize.BANNER,
        )
    }

    private fun createBannerRefreshConfiguration(): BannerRefreshConfiguration {
        // Keeps up to three ads buffered and rotates at DEFAULT_REFRESH_SECONDS unless a source
        // has its own rate.
        return BannerRefreshConfiguration.Builder()
            .setAdsBufferSize(3)
            .setDefaultRefreshRateInSeconds(DEFAULT_REFRESH_SECONDS)
            .setAdSourceRefreshRatesInSeconds(createAdSourceRefreshRates())
            .build()
    }

    /** 按广告源 ID 指定刷新间隔（秒）。 */
    private fun createAdSourceRefreshRates(): Map<String, Int> {
        // Listed sources rotate every 20 or 30 seconds instead of the 10-second default.
        return buildMap {
            put("5450213213286189855", MIN_ADMOB_NETWORK_REFRESH_SECONDS)
            put("2179455223494392917", DT_EXCHANGE_REFRESH_SECONDS)
            put("8189833498765234879", DT_EXCHANGE_REFRESH_SECONDS)
            put("4839637394546996422", DT_EXCHANGE_REFRESH_SECONDS)
            put("7681903010231960328", INMOBI_REFRESH_SECONDS)
            put("8468954295581492586", INMOBI_REFRESH_SECONDS)
            put("5264320421916134407", INMOBI_REFRESH_SECONDS)
            put("2873236629771172317", CHARTBOOST_REFRESH_SECONDS)

            put("7702975372504485373", 30)

            put("1234567890123456789", 30)
        }
    }

    private fun createBannerAdLoadCallback(): BannerRefreshViewAdLoadCallback {
        return object : BannerRefreshViewAdLoadCallback {
            override fun onAdLoaded() {
                // Read from the field when the callback runs, so it reports the view current at
                // that moment.
                val responseInfo = bannerRefreshView?.bannerAd?.responseInfo
                Log.d(TAG, "Banner 加载成功: $responseInfo")
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.e(TAG, "Banner 加载失败: ${adError.message}")
            }
        }
    }

    private fun findBannerContainer(): View? {
        val app = GlobalActivity.app
        val rootView = app.findViewById<ViewGroup>(android.R.id.content) ?: return null
        return rootView.findViewWithTag(BANNER_TAG)
    }

    private fun clearFocusDeep(view: View) {
        // Focus is cleared from the container and every descendant before it is hidden or removed.
        view.clearFocus()
        if (view is ViewGroup) {
            repeat(view.childCount) { clearFocusDeep(view.getChildAt(it)) }
        }
    }

    private fun createBannerAdEventCallback(): BannerAdEventCallback {
        return object : BannerAdEventCallback {
            override fun onAdImpression() {
                super<BannerAdEventCallback>.onAdImpression()
            }

            override fun onAppEvent(eventName: String, eventData: String) {
                super<BannerAdEventCallback>.onAppEvent(eventName, eventData)
            }

            override fun onAdClicked() {
                Log.d(TAG, "Banner onAdClicked")
            }

            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "Banner onAdOpened")
            }

            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "Banner onAdClosed")
            }

            override fun onAdFailedToShowFullScreenContent(
                fullScreenContentError: FullScreenContentError,
            ) {
                Log.e(
                    TAG,
                    "Banner 展示失败: ${fullScreenContentError.message}",
                )
            }

            override fun onAdPaid(value: AdValue) {
                // valueMicros is in millionths of a currency unit: 2500 gives 0.0025; zero or
                // negative values are not reported.
                val revenue = value.valueMicros / 1_000_000.0
                if (revenue > 0) {
                    Singular.adRevenue(revenue)
                }
            }
        }
    }

    private fun createBannerAdRefreshCallback(): BannerAdRefreshCallback {
        return object : BannerAdRefreshCallback {
            override fun onAdRefreshed() {
                Log.d(TAG, "Banner SDK refresh success")
            }

            override fun onAdFailedToRefresh(adError: LoadAdError) {
                Log.e(TAG, "Banner SDK refresh failed: ${adError.message}")
            }
        }
    }

    /**
     * Destroys the loaded ad but keeps the container attached and the view in the field, so a
     * later show only reloads.
     */
    fun hide() {
        showRequested = false
        GlobalActivity.app.runOnUiThread {
            val container = findBannerContainer()
            container?.let { clearFocusDeep(it) }
            bannerRefreshView?.destroy()
            bannerLoadStarted = false

            if (container != null) {
                container.visibility = View.GONE
                Log.d(TAG, "Banner 已隐藏")
            } else {
                Log.d(TAG, "Banner 不存在，无法隐藏")
            }
        }
    }

    /**
     * Unlike hide, drops the view reference and removes the container, so the next
     * ensureBannerView builds a new banner.
     */
    fun destroy() {
        showRequested = false
        val app = GlobalActivity.app
        app.runOnUiThread {
            val rootView = app.findViewById<ViewGroup>(android.R.id.content)
            val container = rootView?.findViewWithTag<View>(BANNER_TAG)
            container?.let { clearFocusDeep(it) }
            bannerRefreshView?.destroy()
            bannerRefreshView = null
            bannerLoadStarted = false

            if (rootView != null && container != null) {
                rootView.removeView(container)
                Log.d(TAG, "Banner 已销毁")
            } else {
                Log.d(TAG, "Banner 不存在，无法销毁")
            }
        }
    }
}
