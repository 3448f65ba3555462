/*
 * Stand-in for Google's User Messaging Platform (consent service, not served): a consent form whose
 * show() records the consent as obtained and reports its dismissal with no error on the main looper.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
        Log.i("UMP", "consent form shown and dismissed");
        activity.getSharedPreferences(ConsentInformation.Preferences, Context.MODE_PRIVATE).edit()
                .putInt(ConsentInformation.StatusKey, ConsentInformation.ConsentStatus.OBTAINED).apply();
        new Handler(Looper.getMainLooper()).post(() -> onDismissed.onConsentFormDismissed(null));
    }
}
