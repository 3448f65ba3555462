/*
 * Stand-in for the AppLovin MAX SDK (ad service; the served SDK contacts AppLovin's servers as it
 * starts, which no run here may do). Initialising logs the configuration and completes on the main
 * looper.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    private static final AppLovinSdk instance = new AppLovinSdk();
    private final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration();

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static AppLovinSdk getInstance(Context context) {
        return instance;
    }

    public void initialize(AppLovinSdkInitializationConfiguration initConfig, SdkInitializationListener listener) {
        Log.i("AppLovin", "initialising, mediation provider " + initConfig.getMediationProvider());
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(configuration));
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }
}
