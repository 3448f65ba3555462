/*
 * Forwards the user, custom events, errors and app lifecycle to Firebase Analytics, whose instance
 * is taken on the activity when this object is first accessed. Firebase reserves the app_ event
 * names for its own events and drops them when the app logs them, so the exception and background
 * events are named game_.
 */
package com.veltevan.sdk.google

import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.veltevan.mtsg.BaseElftown

object Analytics {
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(BaseElftown.activity)

    fun onUserLogin(uid: String) {
        firebaseAnalytics.setUserId(uid)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, null)
    }

    fun onUserLogout() {
        firebaseAnalytics.setUserId(null)
    }

    fun onCustomEvent(name: String, params: Bundle) {
        firebaseAnalytics.logEvent(name, params)
    }

    fun onDefaultEventParameters(params: Bundle) {
        firebaseAnalytics.setDefaultEventParameters(params)
    }

    fun onException(exception: Exception) {
        Log.e("Analytics", "exception", exception)
        firebaseAnalytics.logEvent("game_exception", Bundle().apply {
            putString("exception_class", exception.javaClass.name)
            putString("exception_message", exception.message)
        })
    }

    fun onResume() {
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, BaseElftown.activity.javaClass.simpleName)
        })
    }

    fun onPause() {
        firebaseAnalytics.logEvent("game_background", null)
    }
}
