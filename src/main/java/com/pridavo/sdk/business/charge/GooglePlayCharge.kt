/*
 * Wraps a billing-library Purchase and its parsed OrderInfo as a PlatformTransaction, supplying
 * the identifiers and request parameters the base class asks for. buildParams combines the
 * purchase token, signature and product id with money and currency. It takes those from the order
 * string first and from ProductTypeCache prices otherwise. onFinish closes the purchase with the
 * billing client, either acknowledging or consuming it depending on state. Results arrive
 * asynchronously in companion handlers that only report non-OK codes.
 */
package com.pridavo.sdk.business.charge

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.pridavo.sdk.business.BindEmailData
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkException

internal class GooglePlayCharge(
    private val mBillingClient: BillingClient,
    val purchase: Purchase, private val orderInfo: OrderInfo
) :
    PlatformTransaction(forClosure = false) {

    override fun onFinish() {
        // States 2 and 3 acknowledge the purchase, every other state consumes it
        if (state.value == 2 || state.value == 3) {
            val listener = AcknowledgePurchaseResponseListener { res ->
                onAcknowledged(this, res)
            }
            // Acknowledging leaves the purchase owned by the user, while the consumeAsync branch
            // below uses it up so the product can be bought again.
            mBillingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(),
                listener
            )
        } else {
            val listener = ConsumeResponseListener { res, purchaseToken ->
                onConsumed(res, purchaseToken)
            }
            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            mBillingClient.consumeAsync(consumeParams, listener)
        }
    }

    /**
     * Null unless isStateTwo; otherwise the purchase time in milliseconds as a string, and null
     * when that time is zero or negative.
     */
    override val productCode: String?
        get() {
            if (!isStateTwo()) {
                return null
            }
            return purchase.purchaseTime.takeIf { it > 0L }?.toString()
        }

    /**
     * Falls back in order: the first two characters of an order number longer than two (e.g.
     * "AB123" gives "AB"), then the channel, then the login region, then the app config region. A
     * two-character order number is skipped.
     */
    override val typeName: String
        get() {
            val orderSn = orderInfo.orderSn
            if (!orderSn.isNullOrEmpty() && orderSn.length > 2) {
                return orderSn.substring(0, 2)
            }
            val channel = orderInfo.channel
            if (!channel.isNullOrEmpty()) {
                return channel
            }
            return ServerConfig.loginManager.getRegion() ?: ServerConfig.appConfig.region
        }

    override val payload: String?
        get() = orderInfo.orderSn

    override val pid: String
        get() = purchase.products[0]

    /**
     * Throws if the billing library supplied no order id.
     */
    override val platform: String
        get() = purchase.orderId!!

    override fun buildParams(products: ProductTypeCache): Map<String, Any> {
        // Comma-joined token, order id and device id; a null part appears as the text "null"
        // through string templating.
        val sessionInfo = "${ServerConfig.loginManager.getToken()},${purchase.orderId},${ServerConfig.deviceInfo.did}"
        val bindEmailData = BindEmailData(
            sessionInfo
        )
        val pid = pid
        val priceInfo = products.getPriceInfo(pid)
        // Order-string values win, then the cached locale price, then an empty string. For
        // example, "SN1^4.99^USD" gives money "4.99" without touching the cache.
        val money = orderInfo.money.takeIf { it.isNullOrEmpty().not() } ?: priceInfo?.first ?: ""
        val currency = orderInfo.currency.takeIf { it.isNullOrEmpty().not() } ?: priceInfo?.second ?: ""
        val params = mutableMapOf<String, Any>(
            "purchase_token" to purchase.purchaseToken,
            "purchase_signature" to purchase.signature,
            "product_id" to pid,
            "data" to bindEmailData,
            "money" to money,
            "currency" to currency,
            "package_name" to AppContext.currentActivity!!.packageName,
        )
        // Exactly one of the two entries is added, depending on whether the order string yielded
        // an order number.
        if (orderInfo.orderSn.isNullOrEmpty()) {
            params[""] = "3"
        } else {
            params["order_sn"] = orderInfo.orderSn
        }
        return params
    }

    companion object {
        /**
         * Takes the instance explicitly because companion functions have none; OK results are
         * ignored and failures are reported with the order number.
         */
        private fun onAcknowledged(self: GooglePlayCharge, res: BillingResult) {
            if (res.responseCode != BillingClient.BillingResponseCode.OK) {
                ExceptionReporter.instance.reportException(
                    SdkException(
                        "Charge_transaction_finish_error",
                        "code:${res.responseCode},msg:${res.debugMessage},orderSn:${self.orderInfo.orderSn}"
                    )
                )
            }
        }

        /**
         * Unlike the acknowledge path, the report carries no order number and the returned token
         * is not used.
         */
        private fun onConsumed(res: BillingResult, @Suppress("UNUSED_PARAMETER") purchaseToken: String) {
            if (res.responseCode != BillingClient.BillingResponseCode.OK) {
                ExceptionReporter.instance.reportException(
                    SdkException("Charge_transaction_finish_error", "code:${res.responseCode},msg:${res.debugMessage}")
                )
            }
        }
    }
}
