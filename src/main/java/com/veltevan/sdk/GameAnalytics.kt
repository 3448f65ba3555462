/*
 * Initializes the GameAnalytics SDK on the activity's UI thread when this object is first
 * accessed, then forwards a user id and design events to it.
 */
package com.veltevan.sdk

import com.veltevan.mtsg.BaseElftown

object GameAnalytics {
    init {
        // All configure calls run inside the same UI-thread block before initialize.
        BaseElftown.activity.runOnUiThread {
            com.gameanalytics.sdk.GameAnalytics.configureBuild("5.0.1")
            com.gameanalytics.sdk.GameAnalytics.setEnabledInfoLog(true)
            com.gameanalytics.sdk.GameAnalytics.setEnabledVerboseLog(true)
            com.gameanalytics.sdk.GameAnalytics.setEnabledErrorReporting(true)

            com.gameanalytics.sdk.GameAnalytics.initialize(BaseElftown.activity, "YOUR_GAMEANALYTICS_GAME_KEY",
                "YOUR_GAMEANALYTICS_SECRET_KEY")
        }
    }

    fun configureUserId(uid: String) {
        com.gameanalytics.sdk.GameAnalytics.configureUserId(uid)
    }

    fun onCustomEvent(name: String, paramsJson: String) {
        // An empty string sends the event with no extra argument; any other string is passed
        // through unchanged.
        if (paramsJson == "") {
            com.gameanalytics.sdk.GameAnalytics.addDesignEvent(name)
        } else {
            com.gameanalytics.sdk.GameAnalytics.addDesignEvent(name, paramsJson)
        }
    }
}
