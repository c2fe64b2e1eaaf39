/*
 * Splits a caret-separated order string into order number, money, currency and channel by
 * position, e.g. "SN1^4.99^USD" leaves channel null. Null input, or input starting with ",1",
 * leaves all four null.
 */
package com.pridavo.sdk.business.charge

internal class OrderInfo(orderSn: String?) {
    val orderSn: String?
    val money: String?
    val currency: String?
    val channel: String?

    init {
        if (orderSn != null && orderSn.startsWith(",1")) {
            this.orderSn = null
            this.money = null
            this.currency = null
            this.channel = null
        } else {
            val arr = orderSn?.split('^') ?: listOf()
            this.orderSn = arr.getOrNull(0)
            this.money = arr.getOrNull(1)
            this.currency = arr.getOrNull(2)
            this.channel = arr.getOrNull(3)
        }
    }
}
