/*
 * Starts the Singular SDK on the activity when this object is first accessed, then forwards the
 * user id and ad revenue to it.
 */
package com.veltevan.sdk

import com.singular.sdk.SingularAdData
import com.singular.sdk.SingularConfig
import com.veltevan.mtsg.BaseElftown

object Singular {
    init {
        com.singular.sdk.Singular.init(BaseElftown.activity, SingularConfig("YOUR_SINGULAR_API_KEY", "YOUR_SINGULAR_SECRET"))
    }

    fun setCustomUserId(uid: String) {
        com.singular.sdk.Singular.setCustomUserId(uid)
    }

    /**
     * The amount is in USD, as the ad networks report it.
     */
    fun adRevenue(revenue: Double) {
        com.singular.sdk.Singular.adRevenue(SingularAdData("AppLovin", "USD", revenue))
    }
}
