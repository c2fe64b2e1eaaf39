/*
 * Wraps a Bigo interstitial as a platform adapter: the id comes from the loader's name, and the
 * price is read once from the ad's bid, or 0.0 when there is no bid.
 */
package com.pridavo.sdk.business.ad1.bigo

import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.AdPlatformAdapter
import sg.bigo.ads.api.InterstitialAd

class BigoBiddingAd(platform: AdLoader, ad: InterstitialAd) : AdPlatformAdapter(platform) {
    override val id: String
        get() = platform.name

    override val price: Double = ad.bid?.price ?:0.0
    override val adUnitId: String
        get() = matchType

    override val sessionId: String
        get() = unitId
    private  val unitId = ""
    private val matchType = "exact"
}
