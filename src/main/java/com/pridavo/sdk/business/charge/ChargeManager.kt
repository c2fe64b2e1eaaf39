/*
 * ChargeManager drives in-app billing through the event bus by handing event handlers to it and
 * routing their work to a GoogleCharge dispatcher, a ChargeNotifier, a ChargeVerifier and a shared
 * ProductTypeCache. Setting the charge callback after login starts billing once, loads product
 * types and prices, starts server notification and then runs a silent purchase recovery. Charge,
 * recovery and product requests check ServerConfig.count first, and only the value 1 lets them
 * proceed. Platform transactions come back as ChargeTransactionsData. They are then charged
 * directly, pre-filtered on the "charge" executor, or queued to the verifier. The flags
 * productsReady and callbackRegistered keep the setup steps from running more than once.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.Stardust_ChargeOptions
import com.pridavo.sdk.Stardust_DataCharge
import com.pridavo.sdk.Stardust_DataChargeProduct
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.eventHookLoading
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandlerBase
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventListener
import com.pridavo.sdk.common.event.EventProvider
import com.pridavo.sdk.common.event.HookedEventHandler
import com.pridavo.sdk.common.event.QueuedEventHandler
import com.pridavo.sdk.common.event.EventReceiver
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.event.sendCallback
import com.pridavo.sdk.common.event.sendMessage
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.logger.Logger2
import com.pridavo.sdk.common.storage.AppDatabase

class ChargeManager : EventProvider {

    companion object {
        /**
         * Used in the storage schema, where order_sn is the primary key, so the table holds at
         * most one status row per order.
         */
        const val NOTIFY_RECORD_TABLE = "notify_record"

        private val logger = Logger2(ChargeManager::class)

        /**
         * In debug builds the result is always "de". Otherwise it is the logged-in region, falling
         * back to the app config region when that is null.
         */
        fun getLocale(): String =
            if (!SdkConfig.debug) ServerConfig.loginManager.getRegion() ?: ServerConfig.appConfig.region else "de"
    }

    /**
     * Carries transactions from the dispatcher into onChargeTransactions. toString logs only the
     * transaction count, not the transactions.
     */
    data class ChargeTransactionsData(
        /**
         * use it to finish callback
         * */
        val callEvent: Int?,
        val trans: List<PlatformTransaction>,
        /**
         * handle the transactions directly, without the pre-verify filter
         * */
        val direct: Boolean = false
    ) {
        override fun toString(): String {
            return "callEvent=$callEvent,trans=${trans.size},direct=$direct"
        }
    }

    /**
     * Becomes true only when syncProducts runs without a callEvent and gets non-null data. From
     * then on initProductLocales returns immediately.
     */
    private var productsReady = false

    /**
     * Guards the one-time billing startup in onChargeSetCallback. The user callback itself is
     * still replaced on every call.
     */
    private var callbackRegistered = false

    val dispatcher = GoogleCharge(this)

    /**
     * Opened lazily. The "if not exists" clause keeps rows from earlier runs when the database is
     * opened again.
     */
    val storage by lazy {
        AppDatabase(
            "charge",
            mutableListOf("create table if not exists $NOTIFY_RECORD_TABLE(order_sn text primary key,status integer)")
        )
    }

    internal val recorder: ChargeNotifier by lazy { ChargeNotifier(this) }

    internal val productHandler by lazy { ChargeVerifier(this) }

    val executor by lazy { ThreadDispatcher.schedulerFor("charge") }

    internal val productTypes = ProductTypeCache()

    /**
     * Syncs prices only when charging is available (count 1) and the cache already holds product
     * ids. Mode 3 and a null callEvent mean the result only fills the price cache and sets
     * productsReady.
     */
    private fun initProductLocales() {
        if (productsReady) {
            return
        }
        logger.debug { "initProductLocales start" }
        val productIds = productTypes.listProductIds(0)
        if (ServerConfig.count == 1 && productIds.isNotEmpty()) {
            syncProducts(productIds, 3, null)
        }
    }

    override fun attach(queue: EventBus) {

    }

    override fun observers(): List<EventListener<*>> {
        return emptyList()
    }

    /**
     * Each handler is built with .on(...) naming the Login, Init, ChargeSetCallback or ChargeCan
     * events it is tied to. Charge and ChargeRecovery use eventHookLoading as their hook.
     */
    override fun handlers(): List<EventHandlerBase<*, *>> {
        return listOf<EventHandlerBase<*, *>>(
            EventReceiver(EventType.ChargeSetCallback.ordinal, ::onChargeSetCallback)
                .on(EventType.Login.ordinal),
            HookedEventHandler(EventType.Charge.ordinal, ::callCharge, ::eventHookLoading)
                .on(EventType.ChargeSetCallback.ordinal),
            QueuedEventHandler(EventType.ChargeRecoverySilent.ordinal, ::callChargeRecoverySilent)
                .on(EventType.ChargeSetCallback.ordinal, EventType.ChargeCan.ordinal),
            HookedEventHandler(EventType.ChargeRecovery.ordinal, ::callChargeRecovery, ::eventHookLoading)
                .on(EventType.ChargeSetCallback.ordinal),
            QueuedEventHandler(EventType.ChargeBonus.ordinal, ::callChargeBonus),
            QueuedEventHandler(EventType.ChargeUnfinish.ordinal, ::callChargeUnfinish),
            QueuedEventHandler(EventType.ChargeProducts.ordinal, ::callChargeProducts)
                .on(EventType.Init.ordinal),
            EventReceiver(EventType.ChargeTransactions.ordinal, ::onChargeTransactions),
            EventReceiver(EventType.ChargeFinished.ordinal, ::onChargeFinished),
            EventReceiver(EventType.ManageSubscriptions.ordinal, ::onManageSubscriptions)
                .on(EventType.Init.ordinal)
        )
    }

    /**
     * Registers a receiver and passes its id to the dispatcher, which delivers a pid-to-product
     * map. Every returned price is cached. With a callEvent the map, even a null one, is forwarded
     * there; without one a non-null map sets productsReady.
     */
    fun syncProducts(list: List<String>, mode: Int, callEvent: Int?) {
        val callback = eventBus.addReceiver { _: Int, data: Map<String, PlatformProduct>?, _: EventHandlerContext ->
            if (data != null) {
                for ((key, value) in data) {
                    productTypes.savePrice(key, value.num, value.currency)
                }
                if (callEvent == null) {
                    productsReady = true
                }
            }
            if (callEvent != null) {
                sendAsync(callEvent, data, true)
            }
        }
        dispatcher.queryProductLocales(list, mode, callback)
    }

    private fun onChargeSetCallback(
        callEvent: Int,
        callback: ((errorCode: Int, msg: String, data: Stardust_DataCharge) -> Unit),
        ctx: EventHandlerContext
    ) {
        logger.debug { "onChargeSetCallback" }
        // Without a uid the callback is not stored and no billing setup or recovery starts.
        if (!ServerConfig.loginManager.hasUid()) {
            logger.debug { "don't start because login fail" }
            return
        }
        ServerConfig.chargeCallback.value = callback
        if (!callbackRegistered) {
            callbackRegistered = true
            dispatcher.startBilling()
            // A null or empty type list leaves the cache untouched and sends no ChargeProductTypes
            // event.
            ProductTypesFetcher().fetchProductTypes(Int.MAX_VALUE) {
                if (it.isNullOrEmpty()) {
                    return@fetchProductTypes
                }
                productTypes.saveTypes(it)
                sendAsync(EventType.ChargeProductTypes.ordinal)
                // Runs again once fresh types are saved. The call below runs at once with whatever
                // types were already cached.
                initProductLocales()
            }
            initProductLocales()
            recorder.startNotifyServer()
            UnfinishedCharges.attach(this)
        }
        // Runs on every callback registration, not only the first.
        sendMessage(EventType.ChargeRecoverySilent.ordinal) { ret: Int, msg: String, _: Any? ->
            logger.debug { "observeStart,recovery silent finish,ret=$ret,msg=$msg" }
        }
    }

    /**
     * Unlike callChargeRecovery, this does not check ServerConfig.count before querying recovered
     * purchases.
     */
    private fun callChargeRecoverySilent(callEvent: Int, data: Any?, ctx: EventHandlerContext) {
        logger.debug { "callChargeRecoverySilent start" }
        dispatcher.queryRecoveredPurchases(callEvent)
        val dc = ServerConfig.appConfig
        // With encryption disabled, the bonus sync also runs after the dispatcher recovery.
        if (!dc.encryptEnabled) {
            ChargeSyncer().startSync()
        }
    }

    /**
     * Any count other than 1 is answered with ChargeNotSupport and nothing is queried.
     */
    private fun callChargeRecovery(callEvent: Int, data: Unit, ctx: EventHandlerContext) {
        if (ServerConfig.count != 1) {
            sendCallback(callEvent, 0, ResultCode.ChargeNotSupport.ordinal)
            return
        }
        logger.debug { "chargeRecovery start" }
        dispatcher.queryRecoveredPurchases(callEvent)
        val dc = ServerConfig.appConfig
        if (!dc.encryptEnabled) {
            ChargeSyncer().startSync()
        }
    }

    /**
     * Splits pids into in-app and subscription lists by cached type, and a pid with an unknown
     * type goes into both. Example: a consumable "a", a subscription "b" and an uncached "c" give
     * (["a","c"], ["b","c"]).
     */
    fun classifyProducts(list: List<String>): Pair<List<String>, List<String>> {
        val inappPids = mutableListOf<String>()
        val subsPids = mutableListOf<String>()
        for (pid in list) {
            val type = productTypes.getType(pid)
            when {
                type == ProductTypeCache.TYPE_CONSUMABLE || type == ProductTypeCache.TYPE_NON_CONSUMABLE -> {
                    inappPids += pid
                }
                type == ProductTypeCache.TYPE_SUBSCRIPTION -> {
                    subsPids += pid
                }
                else -> {
                    //use local or not know,need ask in server
                    inappPids += pid
                    subsPids += pid
                }
            }
        }
        return inappPids to subsPids
    }

    private fun onChargeFinished(callEvent: Int, orderSn: String, ctx: EventHandlerContext) {
        logger.debug { "onChargeFinished,order_sn=$orderSn" }
        // Events pending for callEvent are cleared before the notifier settles the order.
        ctx.eventQueue.clearEvents(callEvent)
        recorder.onOrderSettled(orderSn)
    }

    private fun onManageSubscriptions(callEvent: Int, data: String?, ctx: EventHandlerContext) {
        dispatcher.openSubscriptionManagement(data)
    }

    private fun callChargeBonus(callEvent: Int, data: Any?, ctx: EventHandlerContext) {
        ChargeSyncer().sync(recorder)
    }

    private fun callChargeUnfinish(callEvent: Int, payType: String, ctx: EventHandlerContext) {
        // A null result is reported as Fail; anything else goes back as Success with the data.
        UnfinishedCharges().fetchUnfinished(payType) {
            if (it == null) {
                sendCallback(callEvent, 0, ResultCode.Fail.ordinal)
            } else {
                sendCallback(callEvent, 1, ResultCode.Success.ordinal, it)
            }
        }
    }

    private fun callCharge(callEvent: Int, options: Stardust_ChargeOptions, ctx: EventHandlerContext) {
        // The order event is reported before charge availability is checked, so even unsupported
        // attempts are logged. A null ext is sent as "".
        ServerConfig.pushClient.reportEvent(
            "js_order", mapOf(
                "product_id" to options.productId,
                "ext" to (options.ext ?: "")
            )
        )
        when (ServerConfig.count) {
            0 -> {
                ExceptionReporter.reportException(SdkException("charge not support"))
                sendCallback(callEvent, 0, ResultCode.ChargeNotSupport.ordinal)
            }
            // When the count is 2, the charge is deferred until ChargeCan arrives. The count is
            // then checked again, and only 1 starts the order; any other value gets
            // ChargeNotSupport.
            2 -> {
                ExceptionReporter.reportException(SdkException("charge not ready"))
                // retry once charging can start (ChargeCan)
                val retry = ctx.eventQueue.addReceiver { _: Int, _: Any?, _: EventHandlerContext ->
                    if (ServerConfig.count == 1) {
                        ChargeStarter(this).requestOrder(options)
                    } else {
                        sendCallback(callEvent, 0, ResultCode.ChargeNotSupport.ordinal)
                    }
                }
                ctx.eventQueue.waitForEvent(EventType.ChargeCan.ordinal, 0) { sendAsync(retry) }
            }
            else -> {
                logger.debug { "charge start" }
                ChargeStarter(this).requestOrder(options)
            }
        }
    }

    /**
     * Replies go to EventType.ChargeProducts.ordinal rather than to callEvent.
     */
    private fun callChargeProducts(callEvent: Int, pids: List<String>, ctx: EventHandlerContext) {
        if (ServerConfig.count != 1) {
            logger.debug { "callChargeProducts not ready" }
            sendCallback(callEvent, 0, ResultCode.ChargeNotSupport.ordinal)
            return
        }
        // An empty list asks for every product whose type is cached.
        val productIds = pids.ifEmpty { productTypes.listProductIds(0) }
        val dispatchCallback: (Int, Map<String, PlatformProduct>?, EventHandlerContext) -> Unit = { _, data, _ ->
            logger.debug { "callChargeProducts platformProducts=$data" }
            if (data == null) {
                sendCallback(EventType.ChargeProducts.ordinal, 0, ResultCode.ChargeProductFail.ordinal)
            } else {
                val result = mutableMapOf<String, Stardust_DataChargeProduct>()
                // Every returned product has its price cached, including ones that were not
                // requested.
                data.forEach { entry ->
                    productTypes.savePrice(entry.key, entry.value.num, entry.value.currency)
                    result[entry.key] = Stardust_DataChargeProduct(
                        entry.value.id,
                        entry.value.money,
                        entry.value.num,
                        entry.value.currency
                    )
                }
                // Keeps the requested order and drops ids the platform did not return. Example:
                // requesting [p1, p2] and receiving p2 and p3 yields [p2].
                val filtered = mutableListOf<Stardust_DataChargeProduct>()
                for (pid in productIds) {
                    val product = result[pid] ?: continue
                    filtered += product
                }
                sendCallback(EventType.ChargeProducts.ordinal, 1, ResultCode.Success.ordinal, filtered)
            }
        }
        val cb = ctx.eventQueue.addReceiver(dispatchCallback)
        logger.debug { "callChargeProducts start" }
        dispatcher.queryProductLocales(productIds, 1, cb)
    }

    /**
     * Handles transactions in order of checks: an empty list reports Success with 1, and a missing
     * uid reports NotReady. Direct data charges only OrderCharge entries and skips the rest.
     * Otherwise the transactions are queued to ChargeVerifier, possibly after a pre-verify filter.
     */
    private fun onChargeTransactions(
        callEvent: Int,
        data: ChargeTransactionsData,
        ctx: EventHandlerContext
    ) {
        logger.debug { "onChargeTransactions,data=$data" }
        // Pending events for this callEvent are cleared before any handling starts.
        ctx.eventQueue.clearEvents(callEvent)
        if (data.trans.isEmpty()) {
            if (data.callEvent != null) {
                sendCallback(data.callEvent, 1, ResultCode.Success.ordinal, 1)
            }
            return
        }
        val verified = ServerConfig.loginManager.getUid()
        if (verified.isNullOrEmpty()) {
            if (data.callEvent != null) {
                sendCallback(data.callEvent, 0, ResultCode.NotReady.ordinal)
            }
            return
        }
        if (data.direct) {
            data.trans.forEach { trans ->
                if (trans is OrderCharge) {
                    trans.charge(verified)
                    recorder.notifyTran(trans, trans.createOrder(verified))
                }
            }
            return
        }
        // A pid counts here only if its type is cached and updateStatus returns true for that
        // type.
        val needHandlerPids = mutableSetOf<String>()
        for (trans in data.trans) {
            val type = productTypes.getType(trans.pid)
            if (type != null && trans.updateStatus(type)) {
                needHandlerPids.add(trans.pid)
            }
        }
        if (needHandlerPids.isNotEmpty()) {
            // True unless callEvent equals ChargeRecovery, and a null callEvent also gives true.
            // For ChargeRecovery the filter is skipped and everything goes straight to the
            // verifier.
            val verifyEvent = data.callEvent != EventType.ChargeRecovery.ordinal
            if (verifyEvent) {
                // Receives the filtered list back from the executor. An empty list means every
                // transaction was dropped, so the caller gets Success with 1.
                val receiverId =
                    ctx.eventQueue.addReceiver { _: Int, data1: List<PlatformTransaction>, _: EventHandlerContext ->
                        if (data1.isEmpty()) {
                            if (data.callEvent != null) {
                                sendCallback(data.callEvent, 1, ResultCode.Success.ordinal, 1)
                            }
                        } else {
                            productHandler.queueTransactions(data1, data.callEvent)
                        }
                    }
                // Filtering runs on the "charge" executor, and its result returns to the event
                // queue through sendAsync with receiverId.
                executor.post {
                    val trans = mutableListOf<PlatformTransaction>()
                    for (t in data.trans) {
                        if (needHandlerPids.contains(t.pid)) {
                            // A transaction rejected by the pre-verify filter is reported,
                            // finished with false and dropped. The rest, including those with
                            // unmarked pids, keep their order.
                            if (t.filterPreVerify(verified)) {
                                ExceptionReporter.reportException(
                                    SdkException(
                                        "onChargeTransactions_filter",
                                        t.platform
                                    )
                                )
                                t.finish(false)
                                continue
                            }
                            logger.debug { "onChargeTransactions,no filter-$t" }
                            trans.add(t)
                            continue
                        }
                        trans.add(t)
                    }
                    sendAsync(receiverId, trans)
                }
                return
            }
        }
        // Reached when no pid needs handling or when the event is ChargeRecovery. The full
        // unfiltered list is then queued.
        productHandler.queueTransactions(data.trans, data.callEvent)
    }

}
