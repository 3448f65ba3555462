/*
 * Stand-in for the AppLovin MAX SDK's full-screen ads (ad service, not reached here). A load
 * succeeds on the main looper and makes the ad ready. Showing a ready ad reports it displayed, pays
 * its flat test revenue of 0.001 USD, rewards a rewarded ad's listener and hides it; with no ready
 * ad the display fails.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public abstract class MaxFullscreenAd {
    private final MaxAd ad;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;

    MaxFullscreenAd(MaxAdFormat format, String adUnitId) {
        ad = new MaxAd(format, adUnitId);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        Log.i("AppLovin", "loading " + ad.getFormat().getLabel() + " ad " + ad.getAdUnitId());
        post(() -> {
            ready = true;
            listener.onAdLoaded(ad);
        });
    }

    void show() {
        post(() -> {
            if (!ready) {
                listener.onAdDisplayFailed(ad, new MaxError("No " + ad.getFormat().getLabel() + " ad is ready"));
                return;
            }
            ready = false;
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            if (listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward());
            }
            listener.onAdHidden(ad);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
