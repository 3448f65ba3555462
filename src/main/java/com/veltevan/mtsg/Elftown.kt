/*
 * Exposes static entry points that forward purchase, analytics, ad and review requests to optional
 * services held on Google. Each call uses a safe call, so an unset service turns it into a no-op.
 * Readiness checks return false when the ad service is missing, and log the result through
 * nativeLog before returning it. The event methods send the same JSON text to two services,
 * converting it with jsonToBundle for one of them. No state is kept here beyond what Google holds.
 */
package com.veltevan.mtsg

import android.content.Intent
import com.veltevan.sdk.Google

class Elftown :BaseElftown(){


    companion object{

        const val GoogleSignInCode: Int = 13132
        @JvmStatic
        fun BuyGoogle(productId: String, uid: String, orderId: String) {
            Google.billing?.buy(productId, uid, orderId)
        }

        @JvmStatic
        fun GoogleAcknowledgePurchase(purchaseToken: String) {
            Google.billing?.acknowledgePurchase(purchaseToken)
        }

        @JvmStatic
        fun GoogleConsumePurchase(purchaseToken: String) {
            Google.billing?.consumePurchase(purchaseToken)
        }

        @JvmStatic
        fun GoogleCheckAllPayments() {
            Google.billing?.checkAllPayments()
        }


        @JvmStatic
        fun LogUserLogin(uid: String) {
            nativeLog("LogUserLogin $uid")


            // The same uid goes to three services in turn; a null service is skipped without
            // affecting the others.
            Google.analytics?.onUserLogin(uid)
            Google.singular?.setCustomUserId(uid)
            Google.gameAnalytics?.configureUserId(uid)
        }

        @JvmStatic
        fun LogUserLogout() {
             Google.analytics?.onUserLogout()
        }

        @JvmStatic
        fun IsRewardVideoAdReady(): Boolean {
            // The elvis fallback turns a missing ad service into false rather than null, so the
            // Boolean return always has a value.
            val status = Google.applovin?.isRewardVideoAdReady() ?: false;
            nativeLog("IsRewardVideoAdReady $status")
            return status
        }

        @JvmStatic
        fun ShowRewardVideoAd() {
            nativeLog("ShowRewardVideoAd")
            Google.applovin?.showRewardVideoAd();
        }

        @JvmStatic
        fun LoadRewardVideoAd() {
            nativeLog("LoadRewardVideoAd");
            Google.applovin?.loadRewardVideoAd();
        }

        @JvmStatic
        fun IsInterstitialAdReady() :Boolean{
            val status = Google.applovin?.isInterstitialAdReady() ?: false;
           nativeLog("IsInterstitialAdReady $status")
            return status;
        }

        @JvmStatic
        fun ShowInterstitialAd() {
            nativeLog("ShowInterstitialAd");
            Google.applovin?.showInterstitialAd()
        }

        @JvmStatic
        fun LoadInterstitialAd() {
            nativeLog("LoadInterstitialAd")
             Google.applovin?.loadInterstitialAd();
        }

        @JvmStatic
        fun IsAppOpenAdReady(): Boolean {
            val isReady = Google.applovin?.isAppOpenAdReady() ?: false;
            nativeLog("IsAppOpenAdReady $isReady")
            return isReady;
        }

        @JvmStatic
        fun ShowAppOpenAd() {
            nativeLog("ShowAppOpenAd");
            Google.applovin?.showAppOpenAd();
        }


        @JvmStatic
        fun CustomEvent(name: String, paramsJson: String) {
            // Analytics gets the params as a Bundle built by jsonToBundle, while gameAnalytics
            // gets the raw JSON string unchanged.
            Google.analytics?.onCustomEvent(name, jsonToBundle(paramsJson))
            Google.gameAnalytics?.onCustomEvent(name,paramsJson)
        }

        @JvmStatic
        fun DefaultEventParameters(paramsJson: String) {
            // Only analytics receives default parameters; gameAnalytics is not called here.
            Google.analytics?.onDefaultEventParameters(jsonToBundle(paramsJson))
        }

        @JvmStatic
        fun GoToRating() {
            Google.review?.goToReview();
        }



        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        }


    }


}
