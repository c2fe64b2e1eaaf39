/*
 * Exposes a MaxAd through AdPlatformAdapter, reading each property from the ad on every access.
 */
package com.pridavo.sdk.business.ad1.max

import com.applovin.mediation.MaxAd
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.AdPlatformAdapter

class MaxAdInfo(
    platform: AdLoader,
    private val maxAd: MaxAd,
) : AdPlatformAdapter(platform) {
    override val id: String
        get() = maxAd.networkName

    /**
     * Revenue times 1000, so 0.002 gives 2.0.
     */
    override val price: Double
        get() = maxAd.revenue * 1000

    override val adUnitId: String?
        get() = maxAd.revenuePrecision

    override val sessionId: String
        get() = maxAd.networkPlacement
}
