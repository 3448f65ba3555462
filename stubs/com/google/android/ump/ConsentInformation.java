/*
 * Stand-in for Google's User Messaging Platform (consent service, not served). An update request
 * answers success on the main looper; a consent form is available when the device's country is in
 * the European Economic Area or the United Kingdom, where consent is asked for. There the status is
 * REQUIRED until a shown form is dismissed, then OBTAINED, kept in the app's preferences.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentInformation {
    static final String Preferences = "ump_consent";
    static final String StatusKey = "consent_status";

    public @interface ConsentStatus {
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    private static final List<String> ConsentCountries = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB");

    private final SharedPreferences preferences;

    ConsentInformation(Context context) {
        preferences = context.getSharedPreferences(Preferences, Context.MODE_PRIVATE);
    }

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

    public int getConsentStatus() {
        return preferences.getInt(StatusKey, isConsentFormAvailable() ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED);
    }
}
