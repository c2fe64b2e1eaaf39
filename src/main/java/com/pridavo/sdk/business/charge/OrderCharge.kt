/*
 * Represents an order known only by order number and product id, with no store purchase behind it.
 * It reports the app region as type name and the order number as both payload and platform id,
 * sends no parameters and does nothing on finish. createOrder builds a fixed ChargeResult for a
 * uid, and charge delegates to the base updateVersion.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.ServerConfig

internal class OrderCharge(_orderSn: String, _productId: String) : PlatformTransaction(forClosure = false) {

    val orderSn: String = _orderSn

    val productId: String = _productId

    override val productCode: String? get() = null

    override val typeName: String
        get() = ServerConfig.appConfig.region

    override val payload: String
        get() = orderSn

    override val pid: String
        get() = productId

    override val platform: String
        get() = orderSn

    override fun buildParams(products: ProductTypeCache): Map<String, Any> {
        return mapOf()
    }

    override fun onFinish() {
    }

    fun createOrder(uid: String): ChargeVerifier.ChargeResult {
        return ChargeVerifier.ChargeResult(
            uid,
            false,
            2,
            null,
            orderSn,
            1,
            null,
            true,
            ""
        )
    }

    /**
     * Passes fixed values 1, false and an empty string along with the uid.
     */
    fun charge(uid: String) {
        updateVersion(uid, 1, false, "")
    }

}
