/*
 * Wraps a loaded Bigo interstitial as an AdResult. Network and loader name both come from the
 * loader, and ecpm is the bid price captured at construction, or 0.0 without a bid. onPriceSet
 * reports a win to the bid. onSecondPriceSet reports a loss and sets a flag that makes isStale
 * true from then on. Otherwise staleness falls through to the SDK's own expiry flag.
 */
package com.pridavo.sdk.business.ad1.bigo

import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.AdResult
import kotlinx.atomicfu.atomic
import sg.bigo.ads.api.InterstitialAd

class BigoInterstitialAd(private val platform: AdLoader, val ad: InterstitialAd) : AdResult {
    override val network: String
        get() = loader.name

    override val loaderName: String
        get() = loader.name


    private val price = ad.bid?.price ?:0.0
    override val ecpm: Double
        get() = price


    override val loader: AdLoader
        get() = platform


    override fun onPriceSet(max: Double, secondName: String) {
        ad.bid?.notifyWin(max,secondName)
    }

    /**
     * The flag is set before notifying, so the ad reads as stale even if the bid call is skipped
     * because the bid is null.
     */
    override fun onSecondPriceSet(price: Double, firstName: String) {
        shown.value=true
        ad.bid?.notifyLoss(price,firstName, 101)
    }

    // Set once the bid has lost; such an ad counts as stale
    private val shown= atomic(false)
    override fun isStale(maxCacheTime: Long): Boolean {
        if(shown.value) return true
        return isExpired(maxCacheTime)
    }

    /**
     * The result comes only from the SDK's flag, so maxCacheTime has no effect here.
     */
    override fun isExpired(maxCacheTime: Long): Boolean {
        return ad.isExpired
    }


}
