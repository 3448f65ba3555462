/*
 * Stand-in for the AppLovin MAX SDK's interstitial ad.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import com.applovin.mediation.MaxAdFormat;

public class MaxInterstitialAd extends MaxFullscreenAd {
    public MaxInterstitialAd(String adUnitId, Context context) {
        super(MaxAdFormat.INTERSTITIAL, adUnitId);
    }

    /**
     * The activity is ignored here; the SDK shows the ad over it.
     */
    public void showAd(Activity activity) {
        show();
    }
}
