/*
 * Starts a purchase for one game product in two stages: it first has the manager sync the single
 * requested id, then acts on the product that comes back. The receiver registered on the event bus
 * picks the product out of the returned map, or reports a product error through the Charge
 * callback. A found product is either launched at once or, when order parameters exist, first sent
 * to the server as an order request. The order response is parsed and handed to a second receiver,
 * which records the product type and launches the purchase or reports an order failure.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.BuilderUtils
import com.pridavo.sdk.Stardust_ChargeOptions
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.RequestBuilder
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.event.sendCallback
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.logger.Logger2
import com.pridavo.sdk.common.util.JsonUtils
import com.pridavo.sdk.common.util.asStardustException
import com.pridavo.sdk.common.util.decodeWithKey
import kotlinx.serialization.json.JsonObject

internal class ChargeStarter(private val manager: ChargeManager) {

    companion object {
        private val logger: Logger2 = Logger2(ChargeStarter::class)
    }

    fun requestOrder(options: Stardust_ChargeOptions) {
        logger.info(message = RequestOrderStartLog)
        val productId: String = options.productId
        // The receiver is created before syncProducts is called so the sync result has a handler
        // to land in; its code argument is ignored and only the map decides the outcome.
        val productsReceiver = eventBus.addReceiver { code: Int, data: Map<String, PlatformProduct>?, _ ->
            data?.let {
                // A map without this id yields ChargeProductError, while a null map yields
                // ChargeProductFail, so callers can tell an unknown product from a failed sync.
                val product: PlatformProduct? = it[productId]
                if (product != null) {
                    chargeWithProduct(product, options)
                    return@addReceiver
                } else {
                    logger.warn {
                        BuilderUtils.newBuilder("handle,no product=").append(productId)
                            .toString()
                    }
                    sendCallback(EventType.Charge.ordinal, 0, ResultCode.ChargeProductError.ordinal)
                }
            } ?: run {
                logger.warn {
                    BuilderUtils.newBuilder("handle,no product=").append(productId).toString()
                }
                sendCallback(EventType.Charge.ordinal, 0, ResultCode.ChargeProductFail.ordinal)
            }
        }
        // The handler registered above as productsReceiver receives the sync result.
        manager.syncProducts(listOf(productId), 2, productsReceiver)
    }

    private fun chargeWithProduct(product: PlatformProduct, options: Stardust_ChargeOptions) {

        val chargeChannelExt =
            manager.dispatcher.buildParams(product, options)

        // The purchase skips the server only when the options have no ext and the dispatcher
        // returns null; a non-null but empty map still goes through the order request, it just
        // adds no params.
        if (!options.hasExt() && chargeChannelExt == null) {
            manager.dispatcher.launchPurchase(product, null, null)
            return
        }

        val orderReceiver = eventBus.addReceiver { code: Int, data: Data?, _ ->
            data?.let {
                // The product type is stored before launching, so it is already recorded when the
                // purchase flow starts.
                manager.productTypes.setType(product.id, it.productType)
                manager.dispatcher.launchPurchase(product, it.order_sn, it.extra)
            } ?: run {
                logger.warn(message = RequestOrderFailLog)
                sendCallback(EventType.Charge.ordinal, 0, ResultCode.ChargeOrderFail.ordinal)
            }
        }

        // Entries may be null here, because the role and server fields come straight from the
        // options; nulls are dropped when the body is built.
        val params: MutableMap<String, String?> = mutableMapOf(
            "money" to product.num,
            "currency" to product.currency,
            "product_name" to product.name,
            "product_id" to product.id,
            decodeWithKey("H9TaZe35tTU=") to "100",
            "ext" to options.ext,
            "role_id" to options.roleId,
            "role_name" to options.roleName,
            "server_id" to options.serverId,
            "game_product_id" to options.gameProductId,
        )
        if (chargeChannelExt != null && chargeChannelExt.isNotEmpty()) {
            params.putAll(chargeChannelExt)
        }
        val url = ServerConfig.buildUrlWithPrefix(null, "/sdk/api/request")
        RequestBuilder.post(
            req = HttpRequest("POST", url),
            // Options the game left out are not sent.
            data = params.mapNotNull { (k, v) -> v?.let { k to it } }.toMap(),
            flags = 7,
            complete = { e, res, p ->
                if (e != null) {
                    // A transport error still reaches orderReceiver, as null, so the game gets a
                    // ChargeOrderFail callback instead of no answer.
                    sendAsync(orderReceiver, null)
                    return@post
                }
                try {
                    val jsonObj: JsonObject = res!!.jsonBody!!
                    val content: JsonObject =
                        JsonUtils.getJsonObject(jsonObj, "content") ?: throw Exception("content empty")
                    val data: String =
                        JsonUtils.getString(content, "data") ?: throw Exception("content[data] empty")
                    val list =
                        RequestBuilder.parseCodeList(data)
                    // Only the first three entries are read. For example, ["A1", "2", t] with
                    // p["time"] equal to t becomes Data(2, "A1", extra), and any further entries
                    // are ignored.
                    if (list.size < 3) {
                        throw Exception("content[data] invalid=${data}")
                    }
                    val orderSn = list[0]
                    // A non-numeric type such as "x" throws, and the failure ends in the catch
                    // below.
                    val productType = list[1].toIntOrNull()
                        ?: throw Exception("content[data]productType invalid=${data}")
                    // 第三项须与请求参数中的 time 一致
                    if (list[2] != p["time"]) {
                        throw Exception("content[data]time invalid=${data}")
                    }
                    val extras = JsonUtils.getJsonObject(content, "extra")
                    sendAsync(orderReceiver, Data(productType, orderSn, extras))
                } catch (e: Throwable) {
                    // Any throwable, including the null assertions on a missing body, is reported
                    // and then turned into a null result for the receiver.
                    ExceptionReporter.reportException(e.asStardustException("HandlerCharge_requestOrder_error"))
                    sendAsync(orderReceiver, null)
                }
            }
        )
    }

    data class Data(val productType: Int, val order_sn: String?, val extra: JsonObject?)

    /**
     * Passed to the logger as a message supplier; invoke returns the fixed text.
     */
    object RequestOrderStartLog : () -> String {
        private fun message(): String {
            return "requestOrder start"
        }

        override fun invoke(): String {
            return message()
        }
    }

    object RequestOrderFailLog : () -> String {
        private fun message(): String {
            return "requestOrder,fail"
        }

        override fun invoke(): String {
            return message()
        }
    }
}
