/*
 * Loads and shows MAX interstitials through one shared instance. requestResult creates the ad and
 * a MaxAppOpenListener on the first call, puts the caller's callback in the listener's pendingLoad
 * slot and starts a load. doLoad shows the ad only when the ad reports ready, after putting the
 * session in the listener's showSession slot.
 */
package com.pridavo.sdk.business.ad1.max

import com.applovin.mediation.ads.MaxInterstitialAd
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.AdResult
import com.pridavo.sdk.business.ads.AdSession
import com.pridavo.sdk.business.ads.AdUnit
import com.pridavo.sdk.common.AppContext

class MaxInterstitial : AdLoader() {
    companion object MaxInterstitialCompanion {
        // 使用 lazy 委托来实现单例
        private val lazyInstance = lazy { MaxInterstitial() }

        val instance: MaxInterstitial by lazyInstance
    }
    override val placement: String
        get() = unionId
    /**
     * Read once, when the singleton is built, so later changes to the server config do not reach
     * this loader.
     */
    private val unionId = ServerConfig.appConfig.adInterUnionId
    override val name: String = MaxAdConfig.adKey
    private var interstitialAd: MaxInterstitialAd? = null
    private var adListener: MaxAppOpenListener? = null

    override fun requestResult(fn: (x: AdResult?, Throwable?) -> Unit) {
        if (unionId.isEmpty()) {
            fn(null, Exception("unionId empty"))
            return
        }
        if (this.interstitialAd == null) {
            this.interstitialAd = MaxInterstitialAd(unionId, AppContext.currentActivity)
            // Create the listener and assign it to our interstitial ad object
            adListener = MaxAppOpenListener(this) { interstitialAd!!.isReady }
            interstitialAd!!.setRevenueListener(adListener!!)
            interstitialAd!!.setListener(adListener!!)
        }
        // Each request overwrites the pending callback, so only the latest caller is kept.
        adListener!!.pendingLoad().value = fn
        interstitialAd!!.loadAd()
    }

    override fun doLoad(ad: AdUnit, pad: AdResult, listener: AdSession) {
        if (this.interstitialAd?.isReady == true) {
            // The session is stored before showAd so that listener events raised during the show
            // can reach it.
            adListener!!.showSession().value = listener
            this.interstitialAd!!.showAd(listener.pname, ad.cacheKey)
            return
        }
        listener.onShowError(Exception("not ready yet"))
    }
}
