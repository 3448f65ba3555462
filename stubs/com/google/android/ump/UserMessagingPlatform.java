/*
 * Stand-in for Google's User Messaging Platform (consent service, not served): the entry points
 * for consent information and the consent form.
 */
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> onSuccess.onConsentFormLoadSuccess(new ConsentForm()));
    }
}
