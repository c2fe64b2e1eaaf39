/*
 * Declares the hooks a charge channel can supply; every member has a default that returns null or
 * does nothing, so an implementation overrides only what it needs.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.Stardust_ChargeOptions

interface ChargeChannel {

    val channelCode: String?
        get() = null

    val productDescription: String?
        get() = null

    fun openSubscriptionManagement(productId: String?) {}

    fun buildParams(product: PlatformProduct, options: Stardust_ChargeOptions): Map<String, String>? = null

    fun onOrderSettled(orderSn: String?) {}

    fun onChargeStatus(status: Int) {
    }

    fun onSqls(sqls: List<String>) {}
}
