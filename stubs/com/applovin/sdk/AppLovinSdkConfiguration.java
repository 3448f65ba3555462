/*
 * Stand-in for the AppLovin MAX SDK's configuration: the country is the device's own.
 */
package com.applovin.sdk;

import java.util.Locale;

public class AppLovinSdkConfiguration {
    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }
}
