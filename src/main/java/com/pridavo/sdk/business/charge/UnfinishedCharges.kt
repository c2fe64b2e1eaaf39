/*
 * Polls the server for unfinished orders and turns them into OrderCharge transactions.
 * fetchUnfinished posts the pay type and checks the returned code list. It then passes the list
 * through the event bus to a receiver that builds the transactions. Once attached, the companion
 * sends a ChargeUnfinish message every 30 seconds and forwards any transactions it gets back as a
 * ChargeTransactions event.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.RequestBuilder
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SessionCounters
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.event.sendCallback
import com.pridavo.sdk.common.event.sendMessage
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.util.JsonUtils
import com.pridavo.sdk.common.util.asStardustException
import com.pridavo.sdk.common.util.decodeWithKey
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class UnfinishedCharges {

    fun fetchUnfinished(payType: String, fn: (orders: List<PlatformTransaction>?) -> Unit) {
        val id = eventBus.addReceiver { _, data: List<String>?, _ ->
            if (data == null) {
                fn(null)
                return@addReceiver
            }
            if (data.isNotEmpty()) {
                val result = ArrayList<PlatformTransaction>()
                // The list is the echoed time followed by pairs of order number and product; with
                // ["t","A1","p1","A2","p2"] the loop reads (A1,p1) and (A2,p2). The odd-size check
                // before sending keeps data[i + 1] in range.
                var i = 1
                while (i < data.size) {
                    val orderSn = data[i]
                    val product = data[i + 1]
                    Napier.d { "HandlerUnfinish orderSn=$orderSn, product=$product" }
                    result.add(OrderCharge(orderSn, product))
                    i += 2
                }
                fn(result)
            }
        }
        RequestBuilder
            .postWithRedirect(
                "/sdk/api/unfinish",
                SessionCounters.appClient,
                HttpRequest("POST", ""),
                mapOf(decodeWithKey("H9TaZe35tTU=") to payType),
                6
            ) { error, result, param ->
                if (error != null) {
                    sendAsync(id, null)
                } else {
                    try {
                        val body = result!!.jsonBody!!
                        val array = JsonUtils.getJsonObject(body, "content") ?: throw Exception("content empty")
                        val code = JsonUtils.getString(array, "data") ?: throw Exception("content[data] empty")
                        val codes = RequestBuilder.parseCodeList(code)
                        Napier.d { "HandlerUnfinish - $codes" }
                        // An even-length list cannot be the time plus whole pairs.
                        if (codes.size % 2 != 1) {
                            throw Exception("content[data] not odd")
                        }
                        // The first code must equal the time value in the request parameters,
                        // which ties the response to this request.
                        if (codes[0] != param["time"]) {
                            throw Exception("content[data] time invalid")
                        }
                        sendAsync(id, codes)
                    } catch (e: Throwable) {
                        // Any parse or validation failure is reported, and the caller gets null.
                        ExceptionReporter.reportException(e.asStardustException("HandlerUnfinish resp err"))
                        sendAsync(id, null)
                    }
                }
            }
    }

    companion object {
        private var manager: ChargeManager? = null
        private val started = atomic(false)

        fun attach(manager: ChargeManager) {
            // Only the first attach takes effect; later calls return without replacing the manager
            // or starting a second polling loop.
            if (!started.compareAndSet(expect = false, update = true)) {
                return
            }
            this.manager = manager
            doStart()
        }

        private fun doStart() {
            // Polling needs an attached manager
            manager!!
            sendMessage(
                EventType.ChargeUnfinish.ordinal, "100"
            ) { _: Int, _: String, trans: List<PlatformTransaction>? ->
                if (trans != null) {
                    val data = ChargeManager.ChargeTransactionsData(null, trans, true)
                    sendAsync(EventType.ChargeTransactions.ordinal, data)
                }
                // The next poll is scheduled after every reply, whether or not it carried
                // transactions, so a failed fetch does not end the loop.
                ThreadDispatcher.scheduleOnPool(30.0.toDuration(DurationUnit.SECONDS), this::doStart)
            }
        }
    }
}
