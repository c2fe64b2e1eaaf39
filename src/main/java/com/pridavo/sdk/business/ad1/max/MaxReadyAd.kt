/*
 * Wraps a loaded MaxAd as an AdResult, recording its creation time and deriving eCPM from revenue.
 * Staleness and expiry share one check that consults isReady before the age test. Price
 * notifications are accepted without effect.
 */
package com.pridavo.sdk.business.ad1.max

import com.applovin.mediation.MaxAd
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.AdResult
import com.pridavo.sdk.common.util.DigestUtils

class MaxReadyAd(private val platform: AdLoader,
                         val maxAd: MaxAd,
                         private val isReady: () -> Boolean) : AdResult {
    private val createdAt = DigestUtils.now()

    override val loader: AdLoader
        get() = platform

    override val ecpm: Double get() {
        // Only these precision values count: an exact revenue of 0.003 gives 3.0, and any other
        // precision gives 0.0.
        return when (maxAd.revenuePrecision) {
            "exact", "estimated", "publisher_defined" -> maxAd.revenue * 1000
            else -> 0.0
        }
    }

    override val network: String
        get() = maxAd.networkName

    override val loaderName: String
        get() = loader.name

    override fun isStale(expirationInterval: Long): Boolean {
        return isExpired(expirationInterval)
    }

    override fun isExpired(expirationInterval: Long): Boolean {
        if (!isReady()) {
            return true
        }
        // True once the argument reaches creation time plus 1,200,000 ms (20 minutes).
        return createdAt + 20 * 60 * 1000 <= expirationInterval
    }

    override fun onPriceSet(price: Double, secondLoaderName: String) {
        // ignored
    }

    override fun onSecondPriceSet(price: Double, firstLoaderName: String) {
        // ignored
    }
}
