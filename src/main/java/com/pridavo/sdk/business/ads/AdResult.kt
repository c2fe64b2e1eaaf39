package com.pridavo.sdk.business.ads

interface AdResult {

    val ecpm: Double

    val network: String
        get() = getLoader().getName()

    val loaderName: String
        get() = getLoader().getName()


    fun onPriceSet(price: Double, firstName: String) {
    }

    fun onSecondPriceSet(price: Double, secondName: String) {
    }

    fun isExpired(now: Long): Boolean

    /**
     * By default this matches expiry. An override can make a result refresh sooner.
     */
    fun isStale(now: Long) = isExpired(now)

    fun getLoader(): AdLoader

}
