/*
 * Stand-in for the GameAnalytics SDK (analytics service, not served): it logs its configuration and
 * each design event with tag "GameAnalytics" and sends nothing.
 */
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

public class GameAnalytics {
    private static final String Tag = "GameAnalytics";

    public static void configureBuild(String build) {
        Log.i(Tag, "build " + build);
    }

    public static void setEnabledInfoLog(boolean enabled) {
        Log.i(Tag, "info log " + enabled);
    }

    public static void setEnabledVerboseLog(boolean enabled) {
        Log.i(Tag, "verbose log " + enabled);
    }

    public static void setEnabledErrorReporting(boolean enabled) {
        Log.i(Tag, "error reporting " + enabled);
    }

    /**
     * Only the game key is logged; the secret key is ignored, whereas the SDK uses it to sign its
     * requests.
     */
    public static void initialize(Activity activity, String gameKey, String secretKey) {
        Log.i(Tag, "initialize " + gameKey);
    }

    public static void configureUserId(String userId) {
        Log.i(Tag, "user id " + userId);
    }

    public static void addDesignEvent(String eventId) {
        Log.i(Tag, "design event " + eventId);
    }

    public static void addDesignEvent(String eventId, String customFields) {
        Log.i(Tag, "design event " + eventId + " " + customFields);
    }
}
