/*
 * Stand-in for the AppLovin MAX SDK's ad: a test ad on the AppLovin network that pays a flat
 * 0.001 USD each time it is shown.
 */
package com.applovin.mediation;

public class MaxAd {
    private final MaxAdFormat format;
    private final String adUnitId;

    public MaxAd(MaxAdFormat format, String adUnitId) {
        this.format = format;
        this.adUnitId = adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public String getNetworkPlacement() {
        return adUnitId;
    }

    public String getPlacement() {
        return null;
    }

    public double getRevenue() {
        return 0.001;
    }

    public String getRevenuePrecision() {
        return "exact";
    }
}
