/*
 * Stand-in for the Singular attribution SDK (not served): it logs each call with tag "Singular" and
 * sends nothing.
 */
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

public class Singular {
    private static final String Tag = "Singular";

    public static void init(Context context, SingularConfig config) {
        Log.i(Tag, "init " + config.apiKey);
    }

    public static void setCustomUserId(String customUserId) {
        Log.i(Tag, "custom user id " + customUserId);
    }

    public static void adRevenue(SingularAdData data) {
        Log.i(Tag, "ad revenue " + data.revenue + " " + data.currency + " from " + data.adPlatform);
    }
}
