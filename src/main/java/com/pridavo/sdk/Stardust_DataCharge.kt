/*
 * Carries a completed charge and turns it into a JSON object with six fields keyed by the property
 * names. toString returns that JSON text. productId is passed through IdentityHelper.identity on
 * construction, so the JSON holds the processed value.
 */
package com.pridavo.sdk

import com.pridavo.sdk.business.charge.IdentityHelper
import com.pridavo.sdk.common.util.JsonConvertible
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class Stardust_DataCharge(
    val orderSn: String,
    val consume_ext: String,
    productId: String,
    val productType: Int,
    val is_effect: Boolean,
    val expires: Long,
) : JsonConvertible {
    val productId: String = IdentityHelper.identity(productId)

    /**
     * mapOf keeps insertion order, so the keys come out in the order listed.
     */
    override fun toJsonElement(): JsonElement = JsonObject(mapOf(
        "orderSn" to JsonPrimitive(orderSn),
        "consume_ext" to JsonPrimitive(consume_ext),
        "productId" to JsonPrimitive(productId),
        "productType" to JsonPrimitive(productType),
        "is_effect" to JsonPrimitive(is_effect),
        "expires" to JsonPrimitive(expires),
    ))

    override fun toString(): String = toJsonElement().toString()
}
