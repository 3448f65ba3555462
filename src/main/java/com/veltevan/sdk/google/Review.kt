/*
 * Opens this app's store listing so the player can rate it: the store app when one takes the
 * market link, the store's web page otherwise.
 */
package com.veltevan.sdk.google

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.veltevan.mtsg.BaseElftown

object Review {
    fun goToReview() {
        val activity = BaseElftown.activity
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
        } catch (_: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}")))
        }
    }
}
