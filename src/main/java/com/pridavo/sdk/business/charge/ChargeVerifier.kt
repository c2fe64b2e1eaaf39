/*
 * Verifies platform purchase transactions with the server and holds at most one request in flight
 * per platform. queueTransactions puts each transaction in a per-platform TransactionQueue and
 * sends only those whose queue was idle. doHandle posts each one and gathers the replies through
 * one event receiver, then parses them into ChargeResult and passes them to handleResult. When the
 * last reply arrives, it answers the optional caller event and starts or signals the retry loop.
 * The loop calls retry, which polls the head of every idle queue and sends those transactions back
 * through doHandle.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.RequestBuilder
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.event.sendCallback
import com.pridavo.sdk.common.executor.MainScheduler
import com.pridavo.sdk.common.executor.TaskLoop
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.RequestTarget
import com.pridavo.sdk.common.logger.Logger2
import com.pridavo.sdk.common.util.asStardustException
import com.pridavo.sdk.common.util.getBoolean
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getString
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class ChargeVerifier(private val manager: ChargeManager) {

    companion object {
        private val logger = Logger2(ChargeVerifier::class)
    }

    /**
     * Built with a 30-second duration on MainScheduler around retry. doHandle starts it after a
     * first batch and dispatches state 2 to it after a retry batch.
     */
    private val retryExecutor = TaskLoop(30.toDuration(DurationUnit.SECONDS), MainScheduler.get(), ::retry)
    /**
     * Keyed by platform. The linked map keeps insertion order, so retry polls platforms in that
     * order. An entry is removed once its queue empties.
     */
    private val transactions  = linkedMapOf<String, TransactionQueue>()

    fun queueTransactions(trans: List<PlatformTransaction>, callEvent: Int?) {
        val queueTrans = trans.mapNotNull {
            val tranQueue = transactions.getOrPut(it.platform) {
                TransactionQueue()
            }
            // Only a transaction whose queue was idle goes out now. The others wait in their queue
            // for a later retry.
            if (tranQueue.enqueue(it)) {
                return@mapNotNull it
            }
            return@mapNotNull null
        }
        // Nothing was sent, so the caller is told right away that notification is delayed.
        if (queueTrans.isEmpty()) {
            callEvent?.run {
                sendCallback(this, 0, ResultCode.ChargeNotifyDelay.ordinal)
            }
            return
        }
        doHandle(queueTrans, callEvent, false)
    }

    fun doHandle(trans: List<PlatformTransaction>, callEvent: Int?, isRetry: Boolean) {
        logger.log { "doHandle,response,trans=${trans.size}" }
        var flag = 0
        // One reply is expected per transaction. flag collects bits: 1 means no result, 2 means an
        // invalid transaction and 4 means a verified one.
        val eventId = eventBus.addReceiver(trans.size) { code, data: Pair<PlatformTransaction, ChargeResult?>, _ ->
            val (tran, result) = data
            logger.log { "doHandle,response,tran=${tran.platform}" }
            val tranQueue = transactions[tran.platform]
            // The transaction stays at the head of its queue, and clearing busy lets retry poll it
            // again.
            if (result == null) {
                flag = flag or 1
                tranQueue?.apply { busy = false }
            } else {
                if (tranQueue?.complete(tran) == true) {
                    transactions.remove(tran.platform)
                }
                flag = if (handleResult(tran, result)) flag or 4 else flag or 2
            }
            // Code -1 is taken as the last reply. Success wins over delay, which wins over
            // invalid, so flags 1 or 4 (5) report Success.
            if (code == -1) {
                logger.log { "doHandle,done,callEvent=$callEvent" }
                callEvent?.run {
                    when {
                        flag and 4 > 0 -> sendCallback(this, 1, ResultCode.Success.ordinal)
                        flag and 1 > 0 -> sendCallback(this, 0, ResultCode.ChargeNotifyDelay.ordinal)
                        else           -> sendCallback(this, 0, ResultCode.ChargeTransactionInvalid.ordinal)
                    }
                }
                if (isRetry) {
                    retryExecutor.dispatchState(2)
                }
                else {
                    retryExecutor.start(true)
                }
            }
        }
        val uid = ServerConfig.loginManager.getUid()
        // Each transaction still gets a null reply, so the receiver finishes and every queue is
        // released for retry.
        if (uid.isNullOrEmpty()) {
            ExceptionReporter.reportException(SdkException("ChargeVerify_empty_uid"))
            trans.forEach { it ->
                sendAsync(eventId, Pair(it, null))
            }
            return
        }
        trans.forEach {
            val request  = HttpRequest("POST", "")
            val target   = RequestTarget(ServerConfig.domain, it.typeName)
            logger.log { "doHandle,request,tran=${it.platform}" }
            val location = "/sdk/api/response/100"
            RequestBuilder.postWithRedirect(location, target, request, it.buildParams(manager.productTypes), 5) { e, r, h ->
                if (e != null) {
                    sendAsync(eventId, Pair(it, null))
                    return@postWithRedirect
                }
                try {
                    val jo   = checkNotNull(r!!.jsonBody)
                    val jc   = jo.getObject("content") ?: throw Exception("content empty")
                    val data = jc.getString("data") ?: throw Exception("content[data] empty")
                    val ds   = RequestBuilder.parseCodeList(data)
                    // The data must hold at least three codes: product type, status and time code.
                    // After these come optional amount, paid flag ("1") and version.
                    if (ds.size < 3) throw Exception("content[data] invalid,$data")
                    // 获取有价值数据
                    var i = 0
                    val t = ds[i++].toIntOrNull() ?: throw Exception("content[data]productType invalid,$data")
                    val s = ds[i++].toIntOrNull() ?: throw Exception("content[data]status invalid,$data")
                    val c = ds[i++]
                    // The time code must equal the "time" sent with the request, or the response is
                    // rejected.
                    if (c != h["time"]) throw Exception("content[data]time invalid,$data")
                    // A missing or empty order_sn becomes "SP_" plus the platform, for example
                    // "SP_google".
                    val o = (jc.getString("order_sn") ?: "").ifEmpty { "SP_${it.platform}" }
                    val result = ChargeResult(
                        uid,
                        jc.getBoolean("has_notify_url") ?: false,
                        s,
                        jc.getString("ext"),
                        o,
                        t,
                        if (ds.size > i) ds[i++].toLongOrNull() else null,
                        if (ds.size > i) ds[i++] == "1" else false,
                        if (ds.size > i) ds[i] else ""
                    )
                    sendAsync(eventId, Pair(it, result))
                }
                catch (ex: Throwable) {
                    ExceptionReporter.reportException(ex.asStardustException("${location}_error"))
                    // A parse failure is handled like a network error: a null reply, so the
                    // transaction is retried later.
                    sendAsync(eventId, Pair(it, null))
                }
            }
        }
    }

    /**
     * Returns false only for an invalid status. Both branches first record the product type and
     * update the transaction's version.
     */
    private fun handleResult(tran: PlatformTransaction, result: ChargeResult): Boolean {
        logger.log { "doHandleResult,tran=$tran,result=$result" }
        var success = true
        val productTypes = manager.productTypes
        productTypes.setType(tran.pid, result.productType)
        tran.updateVersion(result.uid, result.productType, result.paid, result.version)
        when {
            result.hasNotifyUrl -> {
                // With a notify URL, the transaction is finished before its status is checked, so
                // an invalid one is not retried.
                tran.finish(false)
                when (result.status) {
                    1    -> manager.recorder.notifyTran(tran, result, true)
                    else -> {  // 无效
                        ExceptionReporter.reportException(SdkException("ChargeVerify_invalid_tran", "tran=${tran.platform},product=${tran.pid}"))
                        success = false
                    }
                }
            }
            else -> {
                when (result.status) {
                    // This case is reported as already notified, yet it is still counted as a
                    // success.
                    1    -> {  // 已回调
                        tran.finish(false)
                        ExceptionReporter.reportException(SdkException("ChargeVerify_notified", "tran=${tran.platform},product=${tran.pid},order=${result.orderSn}"))
                    }
                    2    -> { // 待回调
                        // A pending transaction is not finished here and stays with the recorder.
                        manager.recorder.notifyTran(tran, result)
                    }
                    else -> {  // 无效
                        tran.finish(false)
                        ExceptionReporter.reportException(SdkException("ChargeVerify_invalid_tran", "tran=${tran.platform},product=${tran.pid}"))
                        success = false
                    }
                }
            }
        }
        return success
    }

    class ChargeResult(
        val uid: String,
        val hasNotifyUrl: Boolean,
        val status: Int,
        val ext: String?,
        val orderSn: String,
        val productType: Int,
        val amount: Long?,
        val paid: Boolean,
        val version: String
    ) {
        /**
         * Leaves out uid, ext and amount.
         */
        override fun toString(): String {
            return "$status,$orderSn,$productType,$paid,$version"
        }
    }

    /**
     * Returns 1 when no queue yields a transaction, and null after dispatching a retry batch.
     */
    private fun retry(): Int? {
        val list = transactions.mapNotNull { it.value.poll() }
        if (list.isEmpty()) return 1
        logger.log { "retry,trans=${list.size}" }
        doHandle(list, null, true)
        return null
    }

    private class TransactionQueue {
        private val pending = arrayListOf<PlatformTransaction>()
        var busy = false

        // 开始处理
        fun poll(): PlatformTransaction? {
            // A busy queue yields nothing. Otherwise it becomes busy and returns its head, which
            // may be null.
            if (busy) return null
            busy = true
            return pending.getOrNull(0)
        }

        // 添加
        fun enqueue(tran: PlatformTransaction): Boolean {
            // A state-one transaction replaces the current head rather than queueing behind it.
            if (tran.isStateOne() && pending.isNotEmpty()) {
                pending[0] = tran
            }
            else {
                pending += tran
            }
            // Returns the previous busy value negated and leaves busy set. An idle queue returns
            // true once, and every later enqueue returns false until it is released.
            return !busy.also {
                busy = true
            }
        }

        // 处理完成
        fun complete(tran: PlatformTransaction): Boolean {
            // Removes the head, which is the transaction that was sent. It returns true when
            // nothing is left, so the caller drops the platform entry.
            pending.removeAt(0)
            busy = false
            return pending.isEmpty()
        }
    }

}
