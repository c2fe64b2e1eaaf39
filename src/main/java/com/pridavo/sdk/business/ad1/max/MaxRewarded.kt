/*
 * Rewarded counterpart of the interstitial loader: one shared instance loads a MAX rewarded ad on
 * request and shows it when it is ready. MaxRewardedEvents holds the pending load callback and the
 * session being shown.
 */
package com.pridavo.sdk.business.ad1.max

import com.applovin.mediation.ads.MaxRewardedAd
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.AdResult
import com.pridavo.sdk.business.ads.AdSession
import com.pridavo.sdk.business.ads.AdUnit
import com.pridavo.sdk.common.AppContext

class MaxRewarded : AdLoader() {
    companion object MaxRewardedCompanion {
        // 使用 lazy 委托来实现单例
        private val lazyInstance = lazy { MaxRewarded() }

        val instance: MaxRewarded by lazyInstance
    }

    override val placement: String
        get() = unionId
    /**
     * Taken from the server config once, when the singleton is first built.
     */
    private val unionId = ServerConfig.appConfig.adRewardUnionId
    override val name: String = MaxAdConfig.adKey

    private var rewardedAd: MaxRewardedAd? = null
    private var adListener: MaxRewardedEvents? = null

    override fun requestResult(fn: (x: AdResult?, Throwable?) -> Unit) {
        if (unionId.isEmpty()) {
            fn(null, Exception("unionId empty"))
            return
        }
        if (this.rewardedAd == null) {
            // The ad object and its listener are set up only on the first request; getInstance is
            // keyed by this unit id.
            this.rewardedAd = MaxRewardedAd.getInstance(unionId, AppContext.currentActivity)
            // Create the listener and assign it to our rewarded ad object
            adListener = MaxRewardedEvents(this) { rewardedAd!!.isReady }
            rewardedAd!!.setRevenueListener(adListener!!)
            rewardedAd!!.setListener(adListener!!)
        }
        adListener!!.pendingLoad().value = fn
        rewardedAd!!.loadAd()
    }

    override fun doLoad(ad: AdUnit, pad: AdResult, listener: AdSession) {
        // When the ad is not ready, the session gets a show error and nothing is shown; otherwise
        // the session is stored first so that reward and show events can reach it.
        if (this.rewardedAd?.isReady == true) {
            adListener!!.showSession().value = listener
            rewardedAd!!.showAd(listener.pname, ad.cacheKey)
            return
        }
        listener.onShowError(Exception("not ready yet"))
    }
}
