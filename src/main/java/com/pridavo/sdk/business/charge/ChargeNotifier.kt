/*
 * Delivers charge results to the host's main-thread callback, either at once or after a background
 * check, and records each settled order so it is reported to the server. For non-direct results,
 * notifyTran posts a lookup to the manager's executor, and the event-bus receiver then drops,
 * queues or delivers the transaction. Delivered transactions stay in trans until onOrderSettled,
 * which releases the next queued transaction for the same uid^pid key through notifyTran again and
 * then writes a notify_record row. NotifyRetryTask posts modNotify for each order and periodically
 * resends rows still at status 0.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.Stardust_DataCharge
import com.pridavo.sdk.business.ConfigLoader
import com.pridavo.sdk.business.RequestBuilder
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.business.charge.ChargeVerifier.ChargeResult
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.executor.TaskLoop
import com.pridavo.sdk.common.executor.Scheduler
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.logger.Logger2
import com.pridavo.sdk.common.storage.AppDatabase
import com.pridavo.sdk.common.storage.KVStore
import io.github.aakira.napier.Napier
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.atomicfu.atomic

/**
 * 充值结果通知: 直接回调, 或按 uid^pid 排队依次回调。
 * 订单闭环后记入 notify_record 并向服务端上报 modNotify, 未上报成功的定时重试。
 */
internal class ChargeNotifier(private val manager: ChargeManager) {
    /* keyed by order_sn */
    private val trans = mutableMapOf<String, PlatformTransaction>()
    /* keyed by uid^pid */
    private val queues = mutableMapOf<String, NotifyQueue>()

    /**
     * Shares the manager's executor and database with the lookups below; startNotifyServer starts
     * its periodic loop.
     */
    private val retryTask = NotifyRetryTask(manager.executor, manager.storage)
    fun startNotifyServer() {
        logger.i { "startNotifyServer" }
        retryTask.startRetry()
    }

    private fun notifyDirect(tran: PlatformTransaction, result: ChargeResult) {
        // A missing ext becomes an empty string and a missing amount becomes 0.
        val data = Stardust_DataCharge(result.orderSn, result.ext ?: "", tran.pid, result.productType, result.paid, result.amount ?: 0L)
        logger.i { "directNotify - $data" }
        // Passes result code 1 with the resolved success text; nothing is delivered when no
        // callback is registered.
        ThreadDispatcher.postToMain { ServerConfig.chargeCallback.value?.invoke(1, ConfigLoader.resolveText(ResultCode.Success), data) }
    }

    fun notifyTran(tran: PlatformTransaction, result: ChargeResult, isDirect: Boolean = false) {
        if (isDirect) {
            notifyDirect(tran, result)
            return
        }
        /* 等待后台查询结果: null 表示不再通知, 否则为用于比较的版本 */
        val uid = result.uid
        // The lookup outcome arrives here: null means drop, an empty string means no stored
        // version, and anything else is the version stored for uid^pid.
        val settledWaiter = eventBus.addReceiver { _, v2: String?, _ ->
            if (v2 == null) return@addReceiver
            // State-one transactions skip the version and queue checks, so they are delivered as
            // soon as the record lookup comes back empty.
            if (!tran.isStateOne()) {
                if (tran.isVersioned()) {
                    val dataVersion = tran.version
                    Napier.i { "handle - tran:$tran, data:$v2, version:$dataVersion" }
                    // Versions compare as strings: a stored "5" against a transaction version "3"
                    // gives a result of at least 0, so the transaction is finished without
                    // delivery.
                    if (dataVersion.isNotEmpty() && v2.compareTo(dataVersion) >= 0) {
                        tran.finish(false)
                        return@addReceiver
                    }
                }
                val notifyKey = "$uid^${tran.pid}"
                val queue = queues.getOrPut(notifyKey) { NotifyQueue() }
                // When offer returns false, the transaction waits in the queue until a settlement
                // promotes it or finishes it.
                if (!queue.offer(tran, result)) return@addReceiver
            }
            // Kept here so that onOrderSettled can find it by order number.
            trans[result.orderSn] = tran
            notifyDirect(tran, result)
        }
        val store = manager.storage
        manager.executor.post {
            // select, 存在 orderSn 则不处理
            if (tran.isStateOne()) {
                // A state-one order already in notify_record was delivered before, so it is
                // finished as unsuccessful, reported, and the receiver is told to drop it.
                store.queryMap("select order_sn from notify_record where order_sn = ?", arrayOf<Any>(result.orderSn)) {
                    if (!it.isNullOrEmpty()) {
                        tran.finish(false)
                        val message = "order=" + result.orderSn
                        val e = SdkException("ChargeVerify_client_notified", message)
                        ExceptionReporter.reportException(e)
                        sendAsync(settledWaiter, null)
                    } else {
                        sendAsync(settledWaiter, "")
                    }
                }
            } else {
                // 取 uid^pid 对应的 kv 版本
                val sync = StorageKeys.taskFilterKey(uid, tran.pid)
                // A missing value becomes an empty string, and an empty string never fails the
                // version check.
                val v = KVStore.instance!!.get(sync)
                sendAsync(settledWaiter, v ?: "")
            }
        }
    }

    /** 订单闭环后调用: 放行同一 uid^pid 队列中的下一笔事务, 并记录、上报该订单的通知 */
    fun onOrderSettled(orderSn: String) {
        // Only transactions delivered through the receiver are in trans; other order numbers go
        // straight to recording.
        trans.remove(orderSn)?.let { tran ->
            tran.finish(true)
            if (!tran.isStateOne()) {
                val notifyKey = "${tran.uid}^${tran.pid}"
                val queue = queues[notifyKey]
                // promote finishes the pending transactions and returns the best candidate, or
                // null when none is waiting.
                val promoted = queue?.promote()
                if (promoted == null) {
                    queues.remove(notifyKey)
                } else {
                    // The promoted transaction runs the full lookup again; offer accepts it
                    // because it is already the header.
                    ThreadDispatcher.postToMain { notifyTran(promoted.first, promoted.second) }
                }
            }
        }
        // Orders prefixed SP_ are never written to notify_record or reported.
        if (!orderSn.startsWith("SP_")) {
            retryTask.saveNotifyRecord(orderSn)
        }
    }

    /** 同一 uid^pid 的通知队列, 同一时刻只放行一笔事务 */
    private class NotifyQueue {
        // 当前放行的事务 (null = 无)
        private var header: PlatformTransaction? = null
        // 版本不高于当前事务而被挡下的事务, 以 platform 为键
        private var pending = mutableMapOf<String, PlatformTransaction>()
        // 候选的下一笔事务 (版本最高者)
        private var candidate: Pair<PlatformTransaction, ChargeResult>? = null
        // 晋升后成为 pending 的事务
        private var next = mutableMapOf<String, PlatformTransaction>()

        /**
         * Returns true only when the transaction becomes the header or already is the header.
         */
        fun offer(tran: PlatformTransaction, result: ChargeResult): Boolean {
            val header = this@NotifyQueue.header
            if (header == null || header === tran) { // 无放行中的事务, 或本事务已晋升为当前事务, 直接放行
                this@NotifyQueue.header = tran
                return true
            }
            val v = tran.version
            val hv = header.version
            // Example: with a header version of 5, an offer with version 3 goes to pending and is
            // finished at the next promotion, while an offer with version 7 goes to next.
            if (v.isNotEmpty() && hv >= v) {
                // 版本不高于当前事务, 先挂起
                pending[tran.platform] = tran
                return false
            }
            // Keyed by platform, so a later offer from the same platform replaces the earlier one.
            next[tran.platform] = tran
            // 选出版本最高的候选
            val b = candidate
            if (b == null) {
                candidate = tran to result
            } else {
                val bv = b.first.version
                // An empty version always takes the candidate slot; otherwise the greater string
                // version wins.
                if (v.isEmpty() || bv < v) candidate = tran to result
            }
            return false
        }

        /** 结束挂起的事务, 放行候选事务; 无候选返回 null */
        fun promote(): Pair<PlatformTransaction, ChargeResult>? {
            pending.forEach { (_, tran) ->
                tran.finish(false)
            }
            val b = candidate ?: return null
            candidate = null
            header = b.first
            // Transactions that arrived while the old header was current become the pending set
            // for the next promotion.
            pending = next
            next = mutableMapOf()
            return b
        }
    }

    private class NotifyRetryTask(private val workQueue: Scheduler, private val store: AppDatabase) {
        /**
         * Runs retry every 10 seconds on the shared scheduler.
         */
        private val retryTask = TaskLoop(10.0.toDuration(DurationUnit.SECONDS), workQueue, ::retry)

        fun startRetry() {
            retryTask.start()
        }

        /**
         * insert or ignore keeps a duplicate order as one row, but every call still sends the
         * notification.
         */
        fun saveNotifyRecord(orderSn: String) {
            store.executeUpdate(
                "insert or ignore into notify_record(order_sn, status) values(?, 0)", arrayOf<Any>(orderSn)
            ) { sendNotifies(listOf(orderSn), false) }
        }

        /**
         * Results are reported through dispatchState from the query callback, and the return value
         * is always null.
         */
        private fun retry(): Int? {
            store.queryList("select order_sn from notify_record where status = 0", emptyArray<Any>()) {
                if (it == null) {
                    // A failed query signals state 2, and an empty result signals state 1.
                    retryTask.dispatchState(2)
                    return@queryList
                }
                if (it.isEmpty()) {
                    retryTask.dispatchState(1)
                    return@queryList
                }
                val orderSns = mutableListOf<String>()
                // Rows with a missing or empty order_sn are skipped.
                for (rec in it) rec["order_sn"]?.toString()?.let { id ->
                    if (id.isNotEmpty()) orderSns.add(id)
                }
                logger.i { "retry,orderSns=" + orderSns.size }
                if (orderSns.isNotEmpty()) sendNotifies(orderSns, true) else retryTask.dispatchState(1)
            }
            return null
        }

        private fun sendNotifies(orderSns: List<String>, callbackState: Boolean) {
            // Counts the responses still outstanding, so only the last one to arrive acts in
            // report.
            val counter = atomic(orderSns.size)
            for (orderSn in orderSns) {
                RequestBuilder.post(
                    HttpRequest("POST", ServerConfig.buildOrderUrl(orderSn, "/sdk/api/modNotify")), mapOf("order_sn" to orderSn), 4
                ) { error, _, map ->
                    val isLast = counter.decrementAndGet() == 0
                    fun report() {
                        if (isLast) {
                            // A retry batch signals state 2 when it is done, while a single-order
                            // send restarts the loop with start(true).
                            if (callbackState) retryTask.dispatchState(2) else retryTask.start(true)
                        }
                    }
                    // On success the row is rewritten with status 1, using order_sn from the
                    // response map; on failure it stays at status 0 for the next retry.
                    if (error == null) store.executeUpdate(
                        "replace into notify_record(order_sn, status) values(?, 1)", arrayOf(map["order_sn"]!!)
                    ) { report() } else report()
                }
            }
        }
    }

    companion object {
        private val logger = Logger2(ChargeNotifier::class)
    }
}
