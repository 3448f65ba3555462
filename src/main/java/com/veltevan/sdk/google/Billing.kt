/*
 * Wraps the Play Billing Library for one-time in-app products. First access to the object builds
 * the client on the activity and starts its connection; a call made while disconnected starts the
 * connection again and runs once it is set up. Every outcome goes to the game through
 * BaseElftown.nativeCall: a PURCHASED purchase as its original JSON and signature, failures with
 * the library's response code.
 */
package com.veltevan.sdk.google

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.veltevan.mtsg.BaseElftown

object Billing : PurchasesUpdatedListener {
    private const val FuncOnBuySuccess = "_onBuyGoogleSuccess"
    private const val FuncOnBuyFail = "_onBuyGoogleFail"
    private const val FuncOnAcknowledgeSuccess = "_onGoogleAcknowledgePurchaseSuccess"
    private const val FuncOnAcknowledgeFail = "_onGoogleAcknowledgePurchaseFail"
    private const val FuncOnConsumeSuccess = "_onGoogleConsumePurchaseSuccess"
    private const val FuncOnConsumeFail = "_onGoogleConsumePurchaseFail"

    private val billingClient = BillingClient.newBuilder(BaseElftown.activity)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .setListener(this)
        .build()

    /**
     * Calls waiting for the connection that is being set up, each with its failure handler.
     */
    private val waiting = mutableListOf<Pair<(BillingResult) -> Unit, () -> Unit>>()

    init {
        whenConnected({ BaseElftown.log("billing setup failed: ${it.responseCode} ${it.debugMessage}") }) {}
    }

    /**
     * Runs action at once when the client is ready; otherwise starts the connection, unless one is
     * already starting, and runs it once set up, or hands the failed set-up result to onFail.
     */
    private fun whenConnected(onFail: (BillingResult) -> Unit, action: () -> Unit) {
        if (billingClient.isReady) {
            action()
            return
        }
        synchronized(waiting) {
            waiting.add(onFail to action)
            if (waiting.size > 1) return
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                val calls = synchronized(waiting) { waiting.toList().also { waiting.clear() } }
                for ((fail, run) in calls) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) run() else fail(result)
                }
            }

            override fun onBillingServiceDisconnected() {
                BaseElftown.log("billing service disconnected")
            }
        })
    }

    private fun buyFail(result: BillingResult) {
        BaseElftown.nativeCall(FuncOnBuyFail, result.responseCode.toString(), result.debugMessage)
    }

    private fun reportPurchased(purchases: List<Purchase>) {
        purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach {
            BaseElftown.nativeCall(FuncOnBuySuccess, it.originalJson, it.signature)
        }
    }

    /**
     * The flow's result arrives in onPurchasesUpdated; uid and orderId travel with the purchase as
     * its obfuscated account and profile ids.
     */
    fun buy(productId: String, uid: String, orderId: String) {
        whenConnected(::buyFail) {
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
            billingClient.queryProductDetailsAsync(params) { result, productDetailsList ->
                val productDetails = productDetailsList.firstOrNull()
                if (result.responseCode != BillingClient.BillingResponseCode.OK || productDetails == null) {
                    buyFail(result)
                    return@queryProductDetailsAsync
                }
                val flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()
                    ))
                    .setObfuscatedAccountId(uid)
                    .setObfuscatedProfileId(orderId)
                    .build()
                val flowResult = billingClient.launchBillingFlow(BaseElftown.activity, flowParams)
                if (flowResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    buyFail(flowResult)
                }
            }
        }
    }

    /**
     * A cancelled or failed flow is reported with its response code.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            reportPurchased(purchases ?: emptyList())
        } else {
            buyFail(result)
        }
    }

    /**
     * Runs an acknowledge or consume request for the token and tells the game how it ended, with
     * the response code on failure.
     */
    private fun settle(purchaseToken: String, funcOnSuccess: String, funcOnFail: String, request: ((BillingResult) -> Unit) -> Unit) {
        val onFail = { result: BillingResult ->
            BaseElftown.nativeCall(funcOnFail, purchaseToken, result.responseCode.toString())
        }
        whenConnected(onFail) {
            request { result ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    BaseElftown.nativeCall(funcOnSuccess, purchaseToken)
                } else {
                    onFail(result)
                }
            }
        }
    }

    fun acknowledgePurchase(purchaseToken: String) = settle(purchaseToken, FuncOnAcknowledgeSuccess, FuncOnAcknowledgeFail) { done ->
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
        billingClient.acknowledgePurchase(params) { done(it) }
    }

    fun consumePurchase(purchaseToken: String) = settle(purchaseToken, FuncOnConsumeSuccess, FuncOnConsumeFail) { done ->
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        billingClient.consumeAsync(params) { result, _ -> done(result) }
    }

    /**
     * Reports every purchase that is paid but not yet acknowledged, such as one whose flow ended
     * while the game was closed.
     */
    fun checkAllPayments() {
        whenConnected({ BaseElftown.log("billing check failed: ${it.responseCode} ${it.debugMessage}") }) {
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            billingClient.queryPurchasesAsync(params) { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    reportPurchased(purchases.filter { !it.isAcknowledged })
                }
            }
        }
    }

    fun onResume() {
        checkAllPayments()
    }
}
