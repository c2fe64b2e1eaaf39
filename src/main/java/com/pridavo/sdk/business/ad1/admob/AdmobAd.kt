/*
 * Pairs a loaded AdMob ad object with the loader that produced it, so the ad pipeline can read its
 * network, loader name, price and expiry.
 */
package com.pridavo.sdk.business.ad1.admob

import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.AdResult
import com.pridavo.sdk.common.util.DigestUtils

class AdmobAd(
    val platform: AdLoader,
    val ad: Any,
) : AdResult {
    override val ecpm: Double
        get() = price
    val price: Double = -1.0
    /**
     * Set once at construction to DigestUtils.now() plus 2,400,000. Both isExpired and isStale
     * compare the caller's time to it, so that time must come from the same clock as now().
     */
    private val expireTime = DigestUtils.now() + 40 * 60 * 1000
    override fun onPriceSet(newPrice: Double, secondName: String) {

    }

    override fun onSecondPriceSet(newPrice: Double, firstName: String) {

    }

    override val network: String
        get() = AdmobConfig.PLATFORM_NAME
    override val loaderName: String
        get() = loader.name

    override fun isStale(time: Long): Boolean {
        return isExpired(time)
    }

    override fun isExpired(time: Long): Boolean {
        return expireTime <= time
    }

    override val loader: AdLoader
        get() = platform

}
