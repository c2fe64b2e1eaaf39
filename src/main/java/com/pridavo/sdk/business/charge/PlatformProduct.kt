/*
 * Immutable product record with price, quantity, currency and opaque platform-specific data.
 */
package com.pridavo.sdk.business.charge

data class PlatformProduct(
    val id: String,
    val name: String,
    val money: String,
    val num: String,
    val currency: String,
    val platformData: Any?
)
