/*
 * Fetches pending bonus orders from the server and delivers each one. startSync posts BonusSender
 * to the main thread, which sends a ChargeBonus message with a handler that only logs the result
 * code. sync registers an event-bus receiver and posts to /sdk/api/bonus through appClient. It
 * checks that the code list has odd length and starts with the request time, then forwards the
 * list, or null on any error, to the receiver. The receiver confirms the login uid still matches,
 * charges and notifies each order/product pair, and reports success or failure through the
 * ChargeBonus callback.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.BuilderUtils
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.RequestBuilder
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.appClient
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.event.sendCallback
import com.pridavo.sdk.common.event.sendMessage
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.util.JsonUtils
import com.pridavo.sdk.common.util.asStardustException
import io.github.aakira.napier.Napier
import kotlinx.serialization.json.JsonObject

internal class ChargeSyncer {
    object BonusSender : () -> Unit {
        /**
         * Receives the ChargeBonus result; info and data are ignored and only the code is logged.
         */
        object BonusResultLogger : (Int, String, Any?) -> Unit {
            override fun invoke(code: Int, info: String, data: Any?) {
                Napier.i { BuilderUtils.newBuilder("HandlerBonus ret - ").append(code).toString() }
            }
        }

        fun notifyBonus() {
            sendMessage(EventType.ChargeBonus.ordinal, BonusResultLogger)
        }

        override fun invoke() {
            notifyBonus()
        }
    }

    fun sync(notify: ChargeNotifier) {
        // The uid is captured when the request starts and compared when the response arrives; a
        // logout or account switch in between charges nothing and reports Fail.
        val uid: String? = ServerConfig.loginManager.getUid()
        val bus: Int =
            eventBus.addReceiver { code: Int, list: List<String>?, _ ->
                val newUid: String? = ServerConfig.loginManager.getUid()
                if (newUid == null || newUid.isEmpty() || !newUid.equals(uid)) {
                    ExceptionReporter.reportException(SdkException("HandlerBonus uid changed"))
                    sendCallback(EventType.ChargeBonus.ordinal, 0, ResultCode.Fail.ordinal)
                    return@addReceiver
                }
                list?.let {
                    if (it.size > 1) {
                        // Indexes 1, 3, 5… pair each order sn with the product after it, skipping
                        // the leading time entry. For [t, "o1", "p1", "o2", "p2"] (size 5), last
                        // is 3, so it[1]/it[2] and then it[3]/it[4] are handled.
                        val ro: IntProgression = (1..<it.size step 2)
                        var progression = ro.first
                        val last = ro.last
                        val step = ro.step
                        // Guards the empty-progression case; the loop then advances by step until
                        // it reaches last.
                        if ((step > 0 && progression <= last) || (step < 0 && last <= progression)) {
                            while (true) {
                                val orderSn: String = it[progression]
                                val product: String = it[progression + 1]
                                Napier.d {
                                    BuilderUtils.newBuilder("HandlerBonus orderSn=")
                                        .append(orderSn)
                                        .append(", product=").append(product).toString()
                                }
                                val chargeData =
                                    OrderCharge(orderSn, product)
                                // charge runs before the order is created and passed to
                                // notifyTran, each with the current uid.
                                chargeData.charge(newUid)
                                notify.notifyTran(
                                    chargeData,
                                    chargeData.createOrder(newUid)
                                )
                                if (progression != last) {
                                    progression += step
                                } else break
                            }
                        }
                    }
                    // Success is reported even when the list held only the time entry and no
                    // orders were processed.
                    sendCallback(EventType.ChargeBonus.ordinal, 1, ResultCode.Success.ordinal)
                } ?: sendCallback(EventType.ChargeBonus.ordinal, 0, ResultCode.Fail.ordinal)
            }
        val params: Map<String, String> = emptyMap<String, String>()
        RequestBuilder.postWithRedirect(
            path = "/sdk/api/bonus",
            redirect = appClient,
            req = HttpRequest("POST", ""),
            data = params,
            flags = 6,
            complete = { e, res, p ->
                if (e != null) {
                    // Errors are sent to the receiver as null, which reports Fail.
                    sendAsync(bus, null)
                    return@postWithRedirect
                }
                try {
                    val jsonObj: JsonObject = res!!.jsonBody!!
                    val content: JsonObject =
                        JsonUtils.getJsonObject(jsonObj, "content") ?: throw Exception("content empty")
                    val data: String =
                        JsonUtils.getString(content, "data") ?: throw Exception("content[data] empty")
                    val list =
                        RequestBuilder.parseCodeList(data)
                    Napier.d {
                        BuilderUtils.newBuilder("HandlerBonus - ").append(list).toString()
                    }
                    // An odd size means the time entry plus whole pairs; an even size would leave
                    // the last order sn without a product and make it[progression + 1] go out of
                    // range.
                    if (list.size % 2 != 1) {
                        throw Exception("content[data] not odd")
                    }
                    // 首项须与请求参数中的 time 一致
                    if (list.get(0) != p["time"]) {
                        throw Exception("content[data] time invalid")
                    }
                    sendAsync(bus, list)
                } catch (e: Throwable) {
                    // Parse failures are reported, then the receiver gets null and sends Fail.
                    ExceptionReporter.reportException(e.asStardustException("HandlerBonus resp err"))
                    sendAsync(bus, null)
                }
            })
    }

    /**
     * Only schedules BonusSender, so the ChargeBonus message is sent from the main thread rather
     * than the caller's thread.
     */
    fun startSync() {
        ThreadDispatcher.postToMain(BonusSender)
    }
}
