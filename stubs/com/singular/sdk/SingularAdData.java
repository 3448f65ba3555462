/*
 * Stand-in for the Singular attribution SDK's ad revenue data.
 */
package com.singular.sdk;

public class SingularAdData {
    final String adPlatform;
    final String currency;
    final double revenue;

    public SingularAdData(String adPlatform, String currency, double revenue) {
        this.adPlatform = adPlatform;
        this.currency = currency;
        this.revenue = revenue;
    }
}
