/*
 * Describes one loaded ad through its ecpm, owning loader and expiry. By default, staleness equals
 * expiry.
 */
package com.pridavo.sdk.business.ads

interface AdResult {

    val ecpm: Double

    val network: String
        get() = loader.name

    val loaderName: String
        get() = loader.name


    fun onPriceSet(price: Double, firstName: String) {
    }

    fun onSecondPriceSet(price: Double, secondName: String) {
    }

    fun isExpired(now: Long): Boolean

    fun isStale(now: Long) = isExpired(now)

    val loader: AdLoader

}
