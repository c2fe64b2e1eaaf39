/*
 * Describes one chargeable product, with money, num and currency kept as strings, and converts it
 * to a JSON object. encode joins a list of them into one JSON text through JsonUtils.listToJson.
 */
package com.pridavo.sdk

import com.pridavo.sdk.business.charge.IdentityHelper
import com.pridavo.sdk.common.util.JsonConvertible
import com.pridavo.sdk.common.util.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class Stardust_DataChargeProduct(
    productId: String,
    val money: String,
    val num: String,
    val currency: String,
) : JsonConvertible {
    /**
     * The stored id is the IdentityHelper.identity result, not the raw argument.
     */
    val productId: String = IdentityHelper.identity(productId)

    override fun toJsonElement(): JsonElement = JsonObject(mapOf(
        "productId" to JsonPrimitive(productId),
        "money" to JsonPrimitive(money),
        "num" to JsonPrimitive(num),
        "currency" to JsonPrimitive(currency),
    ))

    override fun toString(): String = toJsonElement().toString()

    companion object {
        // @JvmStatic lets Java callers write Stardust_DataChargeProduct.encode(list) without going
        // through Companion.
        @JvmStatic
        fun encode(list: List<Stardust_DataChargeProduct>): String = JsonUtils.listToJson(list).toString()
    }
}
