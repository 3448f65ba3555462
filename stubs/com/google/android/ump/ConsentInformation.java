/*
 * Stand-in for Google's User Messaging Platform (consent service, not served). An update request
 * answers success on the main looper; a consent form is available when the device's country is in
 * the European Economic Area or the United Kingdom, where consent is asked for.
 */
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentInformation {
    private static final List<String> ConsentCountries = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB");

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    public boolean isConsentFormAvailable() {
        return ConsentCountries.contains(Locale.getDefault().getCountry());
    }
}
