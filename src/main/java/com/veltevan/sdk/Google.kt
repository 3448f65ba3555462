/*
 * Holds references to the SDK wrapper objects and forwards lifecycle calls to some of them.
 * Assigning each object in init is what first touches it, which runs that object's own
 * initialization.
 */
package com.veltevan.sdk

import com.veltevan.sdk.google.Analytics
import com.veltevan.sdk.google.Billing
import com.veltevan.sdk.google.Review
import kotlin.jvm.JvmStatic

object Google {
    var billing: Billing? = null
    var analytics: Analytics? = null
    var applovin: Applovin? = null
    var singular: Singular? = null
    var gameAnalytics: GameAnalytics? = null
    var review: Review? = null

    private var hasInit = false

    @JvmStatic
    fun init() {
        // Makes repeat calls no-ops; until the first call, every reference is null, so onResume
        // and onPause do nothing.
        if (hasInit) return
        hasInit = true

        billing = Billing
        analytics = Analytics
        applovin = Applovin
        singular = Singular
        gameAnalytics = GameAnalytics
        review = Review
    }

    fun onResume() {
        billing?.onResume()
        analytics?.onResume()
    }

    fun onPause() {
        analytics?.onPause()
    }
}
