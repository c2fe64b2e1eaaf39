/*
 * Connects the SDK's charge flow to the Google Play Billing client. startBilling builds one
 * BillingClient, installs the purchase-update listener and a recovery handler, and connects with
 * automatic retries. launchPurchase starts a billing flow and queues a ChargeLatch in
 * pendingCharges; whichever of the listener or a 10-second timer claims the latch first answers
 * the Charge event. Purchases from the listener, from queryRecoveredPurchases and from purchase
 * history are wrapped as PlatformTransaction objects and posted as ChargeTransactions events.
 * queryProductLocales fetches product details per product type and merges the replies through an
 * event-bus receiver, and startBilling must run first, with a current activity, because later
 * calls use billingClient.
 */
package com.pridavo.sdk.business.charge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.safedk.android.utils.Logger
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.UiHelper
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.ConfigLoader
import com.pridavo.sdk.business.charge.ChargeManager.ChargeTransactionsData
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventReceiver
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.event.sendCallback
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.http.urlEncoded
import com.pridavo.sdk.common.util.DigestUtils
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.JsonObject
import kotlin.time.Duration.Companion.seconds

/**
 * ChargeChannel for Google Play with channel code "100"; one instance owns a single billing client
 * that every query and purchase shares.
 */
class GoogleCharge(val manager: ChargeManager) : ChargeChannel {
    /**
     * Set by startBilling. Calls made through !! throw while it is still null, while calls made
     * through ?. quietly do nothing.
     */
    private var billingClient: BillingClient? = null
    /**
     * Flipped by the first completed recovery query, so ChargeGoogleFirstRecoverySuccess is sent
     * at most once per instance, however many times queryRecoveredPurchases runs.
     */
    private val recovering: AtomicBoolean = atomic(false)

    /*已发起、等待回调的支付*/
    private val pendingCharges = ArrayList<ChargeLatch>()

    /*初始化，并注册订单恢复处理*/
    fun startBilling() {
        // When ChargeGoogleFirstRecoverySuccess is sent, onChargeGoogleFirstRecoverySuccess
        // receives the set of acknowledged product ids and checks purchase history against it.
        eventBus.addHandler(
            EventType.ChargeGoogleFirstRecoverySuccess.name,
            EventReceiver(EventType.ChargeGoogleFirstRecoverySuccess.ordinal, ::onChargeGoogleFirstRecoverySuccess)
                .on(EventType.ChargeProductTypes.ordinal)
        )
        /*设置支付监听器*/
        billingClient = BillingClient.newBuilder(AppContext.currentActivity!!)
            .setListener { billingResult, list ->
                val id = pendingCharges.removeFirstOrNull()?.takeIf { it.done.compareAndSet(false, true) }?.id
                // The id above is taken from the oldest pending latch, and only if this callback
                // wins the compare-and-set against that latch's timeout. If the timer already
                // fired, or no purchase is pending, id is null.
                Napier.d { "onPurchasesUpdated - $billingResult, list - $list" }
                // Fail is the default result. It stays in place for ERROR and for any response
                // code not handled below.
                var resultCode: ResultCode = ResultCode.ChargeTransactionFail
                when (billingResult.responseCode) {
                    // On OK no error callback is sent. The purchases go out as one
                    // ChargeTransactions event that carries the latch id, which may be null.
                    BillingResponseCode.OK -> {
                        val chargeList = mutableListOf<PlatformTransaction>()
                        // Pending purchases are left out. For example, a list of two purchases
                        // where one is PENDING yields a single GooglePlayCharge, and an empty or
                        // null list yields an empty event.
                        list?.takeIf { it.isNotEmpty() }?.forEach { purchase ->
                            if (purchase.purchaseState != Purchase.PurchaseState.PENDING) {
                                chargeList += GooglePlayCharge(
                                    billingClient!!,
                                    purchase,
                                    OrderInfo(purchase.accountIdentifiers?.obfuscatedProfileId),
                                )
                            }
                        }
                        sendAsync(EventType.ChargeTransactions.ordinal,
                            ChargeTransactionsData(id, chargeList),
                            async = true)
                        // Returning here skips the error report and failed callback at the end of
                        // the listener.
                        return@setListener
                    }

                    // A cancel gesture by the user.
                    BillingResponseCode.USER_CANCELED -> {
                        //手势取消
                        resultCode = ResultCode.ChargeTransactionCancel
                    }

                    BillingResponseCode.ERROR -> {
                        //其他错误
                    }

                    // The user already owns the product, so it gets its own result code.
                    BillingResponseCode.ITEM_ALREADY_OWNED -> {
                        resultCode = ResultCode.ChargeTranscationOwned
                    }

                    // SERVICE_UNAVAILABLE and SERVICE_TIMEOUT both map to the timeout result.
                    BillingResponseCode.SERVICE_UNAVAILABLE -> {
                        //Google Play商店服务不可用
                        resultCode = ResultCode.ChargeTransactionTimeout
                    }

                    // BILLING_UNAVAILABLE and FEATURE_NOT_SUPPORTED both map to ChargeNotSupport.
                    BillingResponseCode.BILLING_UNAVAILABLE -> {
                        //此版本所请求的计费API版本不被用户设备的Google Play Store商店支持。。
                        resultCode = ResultCode.ChargeNotSupport
                    }
                    BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                        //该请求的一项功能不受用户设备的Google Play商店的支持。
                        resultCode = ResultCode.ChargeNotSupport
                    }
                    // The billing library rejected the parameters it was given.
                    BillingResponseCode.DEVELOPER_ERROR -> {
                        //不正确的参数
                        resultCode = ResultCode.ChargeParamsError
                    }
                    // The requested product cannot be bought.
                    BillingResponseCode.ITEM_UNAVAILABLE -> {
                        //请求的产品不可用于购买。
                        resultCode = ResultCode.ChargeProductFail
                    }

                    BillingResponseCode.SERVICE_TIMEOUT -> {
                        //响应超时
                        resultCode = ResultCode.ChargeTransactionTimeout
                    }
                }
                // An error is reported, and a callback with 0 and the code ordinal is sent, only
                // when a latch was claimed. Updates that arrive with no pending charge, or after
                // the timeout, are dropped here.
                if (id != null) {
                    ExceptionReporter.instance.reportException(SdkException("charge err", ConfigLoader.resolveText(resultCode)))
                    sendCallback(id, 0, resultCode.ordinal)
                }

            }
            .enablePendingPurchases()
            .build()

        // The setup result goes to BillingConnectionListener, which keeps retrying while the
        // service is missing.
        billingClient?.startConnection(BillingConnectionListener())
    }

    /**
     * Builds the subscription-center URL from the app's package name. When a product id is given,
     * it adds it as the sku parameter in urlEncoded form; a null or empty id leaves that parameter
     * out.
     */
    override fun openSubscriptionManagement(productId: String?) {
        val uri = buildString {
            append("https://play.google.com/store/account/subscriptions?id=")
            append(AppContext.currentActivity!!.packageName)
            if (!productId.isNullOrEmpty()) {
                append("&sku=").append(productId.urlEncoded)
            }
        }
        // Any throwable from starting the activity, such as when no app handles the intent, is
        // reported rather than thrown.
        try {
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(uri)
                // Targeting the Play Store package keeps the link from opening in a browser or
                // another app.
                setPackage("com.android.vending")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Goes through startActivityLogged with the current activity; the intent here is
                // never null.
                startActivityLogged(AppContext.currentActivity!!, this)
            }
        } catch (e: Throwable) {
            ExceptionReporter.instance.reportException(e)
        }
    }

    /**
     * Left empty; status changes need no action on this channel.
     */
    override fun onChargeStatus(status: Int) {
    }

    /**
     * Same code as the final segment of responsePath.
     */
    override val channelCode: String
        get() = "100"
    val responsePath: String
        get() = "/sdk/api/response/100"

    /**
     * This channel supplies no product description.
     */
    override val productDescription: String?
        get() = null

    /**
     * Queries current purchases for SUBS and INAPP. Both replies go to one receiver created for
     * taskList.size replies, and its final step runs when key is -1.
     */
    fun queryRecoveredPurchases(callEvent: Int) {
        val taskList = listOf(BillingClient.SkuType.SUBS, BillingClient.SkuType.INAPP)
        val resultList = mutableListOf<PlatformTransaction>()
        val receiverId = eventBus.addReceiver(taskList.size) { key, value: List<PlatformTransaction>?, _ ->
            value?.let { resultList.addAll(it) }
            // Every reply, including a null one, goes through the line above; a null adds nothing
            // to resultList.
            if (key == -1) {
                // Only the first completed recovery sends the set of acknowledged product ids. For
                // example, if SUBS returns acknowledged "a" and INAPP returns unacknowledged "b",
                // the set is {a}.
                if (recovering.compareAndSet(false, true)) {
                    // The cast holds because resultList only receives GooglePlayCharge objects
                    // from the query callback below.
                    val resultSet =
                        resultList.filter { (it as GooglePlayCharge).purchase.isAcknowledged }
                            .map { it.pid }
                            .toSet()
                    sendAsync(
                        EventType.ChargeGoogleFirstRecoverySuccess.ordinal,
                        resultSet
                    )
                }
                // Every recovered non-pending purchase is sent under callEvent, even when the list
                // is empty, so the caller always gets an answer.
                sendAsync(EventType.ChargeTransactions.ordinal,
                    ChargeTransactionsData(callEvent, resultList))
            }
        }
        taskList.forEach { type ->
            UiHelper.runSafely(receiverId) {
                billingClient?.let { billingClient ->
                    val queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(type).build()
                    billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResult, list ->
                        billingResult.let {
                            // In this callback `it` is the BillingResult, and list is the purchase
                            // list of this product type.
                            Napier.i { "chargeRecovery, responseCode=${it.responseCode}, list=${list.size}" }
                            if (it.responseCode == BillingClient.BillingResponseCode.OK) {

                                // Pending purchases are dropped, so only completed ones can be
                                // recovered.
                                sendAsync(
                                    receiverId,
                                    list.filter { it.purchaseState != Purchase.PurchaseState.PENDING }.map {
                                        // Uses the class property by name, because the lambda
                                        // parameter above shadows it.
                                        GooglePlayCharge(this@GoogleCharge.billingClient!!, it, OrderInfo(it.accountIdentifiers?.obfuscatedProfileId))
                                    },
                                    async = true
                                )
                            } else {
                                // A failed query is reported and then answered with null, so the
                                // receiver's count still completes and the other type's purchases
                                // are still delivered.
                                ExceptionReporter.instance.reportException(
                                    Exception("queryPurchasesAsync fail,code=${it.responseCode}")
                                )
                                //流程继续
                                sendAsync(receiverId, null, async = true)
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Left empty; this channel takes no action on the given statements.
     */
    override fun onSqls(sqls: List<String>) {
    }

    fun launchPurchase(product: PlatformProduct, obfuscatedProfileId: String?, ext: JsonObject?) {
        val billingFlowParams = BillingFlowParams.newBuilder()

        when (product.platformData) {
            is ProductDetails -> {
                // sku holds the builder returned for INAPP, the builder or null for SUBS, and null
                // for any other type. Null means there are no usable parameters.
                val sku = when (product.platformData.productType) {
                    BillingClient.ProductType.INAPP -> {
                        billingFlowParams.setProductDetailsParamsList(
                            listOf(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(product.platformData).build()
                            )
                        )
                    }
                    BillingClient.ProductType.SUBS -> {
                        // Subscriptions use the token of the first offer. A product with no offers
                        // leaves productDetailsParams null, which ends in ChargeNotSupport.
                        val productDetailsParams =
                            product.platformData.subscriptionOfferDetails?.get(
                                0
                            )?.let { offerDetails ->
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setOfferToken(offerDetails.offerToken).setProductDetails(product.platformData)
                                    .build()
                            }

                        productDetailsParams?.let {
                            billingFlowParams.setProductDetailsParamsList(
                                listOf(it)
                            )
                        }
                    }
                    else -> null
                }

                if (sku == null) {
                    // Answers the Charge event with 0 and ChargeNotSupport, and stops before
                    // anything is launched.
                    sendCallback(EventType.Charge.ordinal, 0, ResultCode.ChargeNotSupport.ordinal)
                    return
                }
            }
            else -> {
                // Any platform data that is not ProductDetails takes the legacy path. That use is
                // reported before the data is cast to SkuDetails.
                ExceptionReporter.instance.reportException(Exception("charge use sku"))
                billingFlowParams.setSkuDetails(product.platformData as SkuDetails)
            }
        }

        val profileTag = ChargeManager.getLocale()
        // The account id is the MD5 hex of the device id. The profile id joins the caller's id (or
        // an empty string), product.num, the currency and the locale tag with '^'. For example,
        // u1, 3, USD and tag T give "u1^3^USD^T", which the listener later reads back through
        // accountIdentifiers.
        val flowParams = billingFlowParams.setIsOfferPersonalized(true)
            .setObfuscatedAccountId(DigestUtils.md5HexOfString(ServerConfig.deviceInfo.did))
            .setObfuscatedProfileId(
                "${obfuscatedProfileId ?: ""}^${product.num}^${product.currency}^$profileTag")
            .build()

        try {
            // The result only tells whether the flow started; the purchase outcome arrives later
            // in the listener set up in startBilling.
            val launchResult = billingClient!!.launchBillingFlow(AppContext.currentActivity!!, flowParams)
            when (launchResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // The latch is queued, and the listener claims the oldest one. If nothing
                    // claims it within 10 seconds, the timer removes it and answers with 1 and
                    // Success.
                    val chargeLatch = ChargeLatch(EventType.Charge.ordinal)
                    pendingCharges += chargeLatch
                    ThreadDispatcher.postDelayedOnMain(10.seconds) {
                        // The compare-and-set lets only one of the timer and the listener answer a
                        // given latch.
                        val remove = chargeLatch.done.compareAndSet(false, true).takeIf { it }?.let {
                            pendingCharges.remove(chargeLatch)
                            true
                        }
                        if (remove == true) {
                            Napier.d { "charge,tranContext timeout" }
                            sendCallback(chargeLatch.id,
                                1,
                                ResultCode.Success
                                    .ordinal)
                        }
                    }
                }
                else -> {
                    // Any launch code other than OK is reported and answered as a transaction
                    // failure.
                    ExceptionReporter.instance.reportException(SdkException("Google charge error",
                        "responseCode:${launchResult.responseCode}"))
                    sendCallback(EventType.Charge.ordinal,
                        0,
                        ResultCode.ChargeTransactionFail.ordinal)
                }
            }
        } catch (e: Throwable) {
            // Exceptions, including from !! on a missing client or activity, are reported and
            // treated as a failed charge.
            ExceptionReporter.instance.reportException(e)
            sendCallback(EventType.Charge.ordinal,
                0,
                ResultCode.ChargeTransactionFail.ordinal)
        }


    }

    /*查询历史票据，上报未激活的订单*/
    private fun onChargeGoogleFirstRecoverySuccess(key: Int, activeProductIds: Set<String>, ctx: EventHandlerContext): Unit {
        // Runs for the recovery event. It reads purchase history for INAPP and SUBS, and any
        // record whose product is not in the active set is sent as a SignedCharge.
        Napier.i { "activeProductIds - $activeProductIds" }
        listOf(
            BillingClient.ProductType.INAPP,
            BillingClient.ProductType.SUBS
        )
            .forEach {
                billingClient?.let { billingClient ->
                    val value = QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(it)
                        .build()
                    // Each product type is queried separately, and each sends its own
                    // ChargeTransactions event.
                    billingClient.queryPurchaseHistoryAsync(value) { billingResult: BillingResult, list ->
                        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                            ExceptionReporter.instance.reportException(
                                Exception("queryPurchaseHistoryAsync fail,code=${billingResult.responseCode}")
                            )
                        } else {
                            val transactions = mutableListOf<PlatformTransaction>()
                            // Only the first product of each record is checked, and records with
                            // no product are skipped.
                            list?.forEach { record ->
                                val productId = record.products.firstOrNull() ?: return@forEach
                                val productType = manager.productTypes.getType(productId)
                                //未知类型和类型1的商品不参与恢复
                                if (productType != null && productType != 1) {
                                    Napier.d { "queryPurchaseHistoryAsync - ${record.originalJson}" }
                                    if (productId !in activeProductIds) {
                                        // A purchaseTime of zero or less is replaced by the
                                        // current time.
                                        transactions += SignedCharge(
                                            productId,
                                            record.purchaseToken,
                                            record.signature,
                                            record.purchaseTime.takeIf { it > 0 } ?: System.currentTimeMillis()
                                        )
                                    }
                                }
                            }
                            // Nothing is sent when no record qualifies. The event carries a null
                            // id because it is tied to no charge call.
                            if (transactions.isNotEmpty()) {
                                sendAsync(EventType.ChargeTransactions.ordinal,
                                    ChargeTransactionsData(null, transactions))
                            }


                        }
                    }
                }
            }
    }

    /**
     * Legacy query path: skuType 0 asks for INAPP and any other value asks for SUBS. It sends
     * exactly one reply to callbackId, either a map of sku to PlatformProduct or null.
     */
    private fun querySkuDetails(skuType: Int, productIdList: List<String>, callbackId: Int) {
        UiHelper.runSafely(callbackId) {
            val skuParamsBuilder = SkuDetailsParams.newBuilder()
            if (skuType == 0) {
                skuParamsBuilder.setType(BillingClient.SkuType.INAPP).setSkusList(productIdList)
            } else {
                skuParamsBuilder.setType(BillingClient.SkuType.SUBS).setSkusList(productIdList)
            }

            billingClient!!.querySkuDetailsAsync(skuParamsBuilder.build()) { billingResult, details ->
                val responseCode = billingResult.responseCode
                // priceAmountMicros is passed to formatAmount, and the whole SkuDetails is kept as
                // the product's platform data for launchPurchase.
                if (responseCode == BillingClient.BillingResponseCode.OK && !details.isNullOrEmpty()) {
                    val map = details.map {
                        it.sku to PlatformProduct(
                            it.sku,
                            it.title,
                            it.price, formatAmount(it.priceAmountMicros), it.priceCurrencyCode, it
                        )
                    }.toMap()
                    sendAsync(callbackId, map, async = true)
                } else {
                    // An OK result with no details is answered with null and not reported; only
                    // non-OK codes are reported.
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        ExceptionReporter.instance.reportException(Exception("sku code-$responseCode,msg-${billingResult.debugMessage}"))
                    }
                    sendAsync(callbackId, null, async = true)
                }
            }
        }
    }

    /**
     * classifyProducts splits the ids into common (type 0, INAPP) and subscription (type 1, SUBS)
     * lists, and one query runs per non-empty list. For example, subscription ids alone give
     * typeList [1] and a single expected reply.
     */
    fun queryProductLocales(productIdList: List<String>, mode: Int, callbackId: Int) {
        Napier.d { "getProductLocales, list - $productIdList" }
        val (common,subscription) = manager.classifyProducts(productIdList)
        //mix事件，拆分拼接结果返回
        val typeList = ArrayList<Int>(5)
        if (common.isNotEmpty()) {
            typeList += 0
        }
        if (subscription.isNotEmpty()) {
            typeList += 1
        }


        // With no product to ask for, the empty result is sent at once.
        if (typeList.isEmpty()) {
            sendAsync(callbackId, emptyMap<String, PlatformProduct>())
            return
        }

        // The replies merge into totalMap; when two replies share an id, the later one wins.
        val totalMap: MutableMap<String, PlatformProduct> = mutableMapOf()
        val receiverId = eventBus.addReceiver(typeList.size, func = { key, value: Map<String, PlatformProduct>?, _ ->
            value?.let { totalMap += it }
            if (key == -1) {
                Napier.i { "getProductLocales, totalMap - $totalMap" }
                sendAsync(callbackId, totalMap)
            }
        })
        typeList.forEach { type ->
            UiHelper.runSafely(receiverId) {
                val paramsBuilder =
                    QueryProductDetailsParams.newBuilder()
                if (type == 0) {
                    paramsBuilder.setProductList(
                        common
                            .map {
                                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.INAPP).build()
                            }
                    )
                } else {
                    paramsBuilder.setProductList(
                        subscription
                            .map {
                                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.SUBS).build()
                            }
                    )
                }
                // Runs once per product type in typeList, and each run answers the receiver
                // exactly once, either directly or through querySkuDetails.
                billingClient!!.queryProductDetailsAsync(paramsBuilder.build()) { billingResult, list ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list.isNotEmpty()) {
                        val map = list.map {
                            when (it.productType) {
                                BillingClient.ProductType.INAPP -> {
                                    // In-app products take their price from the one-time offer
                                    // details, which the !! requires to be present.
                                    val oneTimePurchaseOfferDetails = it.oneTimePurchaseOfferDetails!!
                                    it.productId to PlatformProduct(
                                        it.productId,
                                        it.name,
                                        oneTimePurchaseOfferDetails.formattedPrice,
                                        formatAmount(oneTimePurchaseOfferDetails.priceAmountMicros),
                                        oneTimePurchaseOfferDetails.priceCurrencyCode,
                                        it
                                    )
                                }
                                BillingClient.ProductType.SUBS -> {
                                    // Subscriptions take the last pricing phase of the last offer.
                                    // For example, phases [trial, recurring] give the recurring
                                    // price, and products with no phase are dropped by mapNotNull.
                                    val lastOffer = it.subscriptionOfferDetails?.lastOrNull()
                                    val lastPhase = lastOffer?.let { offer -> offer.pricingPhases.pricingPhaseList.lastOrNull() }
                                    if (lastPhase != null) {
                                        it.productId to PlatformProduct(
                                            it.productId,
                                            it.name,
                                            lastPhase.formattedPrice,
                                            formatAmount(lastPhase.priceAmountMicros),
                                            lastPhase.priceCurrencyCode,
                                            it
                                        )
                                    } else null
                                }
                                else -> null
                            }
                        }.mapNotNull { it }.toMap()
                        sendAsync(receiverId, map, async = true)
                    } else {
                        // A non-OK result is reported. An OK result with an empty list goes
                        // straight to the null reply without a report.
                        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                            ExceptionReporter.instance.reportException(Exception("code-${billingResult.responseCode},msg-${billingResult.debugMessage}"))
                            // For FEATURE_NOT_SUPPORTED the same ids fall back to the legacy
                            // querySkuDetails with the same aggregate id, which then supplies this
                            // type's reply. The return skips the null send below so the type is
                            // not counted twice.
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                                querySkuDetails(type, if (type == 0) common else subscription, receiverId)
                                return@queryProductDetailsAsync
                            }
                        }
                        sendAsync(receiverId, null, async = true)
                    }
                }
            }
        }

    }


    /**
     * Keeps the connection alive. A disconnect sets the count provider to 0 and retries after 5
     * seconds, and a successful setup sets it to 1.
     */
    inner class BillingConnectionListener : BillingClientStateListener {
        override fun onBillingServiceDisconnected() {
            ServerConfig.setCountProvider { 0 }
            // `this` is the listener itself, so each retry reuses it and keeps the same retry
            // behaviour.
            ThreadDispatcher.postDelayedOnMain(5.seconds) { billingClient!!.startConnection(this) }
        }

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            val code = billingResult.responseCode
            when (code) {
                BillingClient.BillingResponseCode.OK -> {
                    ServerConfig.setCountProvider { 1 }
                }
                // SERVICE_DISCONNECTED, SERVICE_TIMEOUT and SERVICE_UNAVAILABLE all retry after 5
                // seconds.
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    ThreadDispatcher.postDelayedOnMain(5.seconds) { billingClient!!.startConnection(this) }

                }

                BillingClient.BillingResponseCode.SERVICE_TIMEOUT, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                    ThreadDispatcher.postDelayedOnMain(5.seconds) { billingClient!!.startConnection(this) }
                }
                else -> {
                    // Any other setup code is reported and never retried, so the count provider
                    // keeps its last value.
                    ExceptionReporter.instance.reportException(SdkException("charge startConnection-$code"))
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun startActivityLogged(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
