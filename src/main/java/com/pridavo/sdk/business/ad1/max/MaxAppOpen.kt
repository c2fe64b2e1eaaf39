/*
 * Loads and shows MAX app-open ads through one lazily created loader. requestResult creates the
 * SDK ad and its listener on first use, parks the caller's callback in the listener and starts a
 * load. The listener then answers that callback. doLoad shows the ad only if the SDK says it is
 * ready, and first hands the session to the listener so display, click, revenue and close events
 * reach it. Calling doLoad before a load has finished gives onShowError.
 */
package com.pridavo.sdk.business.ad1.max

import com.applovin.mediation.ads.MaxAppOpenAd
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.AdResult
import com.pridavo.sdk.business.ads.AdSession
import com.pridavo.sdk.business.ads.AdUnit
import com.pridavo.sdk.common.AppContext

class MaxAppOpen private constructor() : AdLoader() {
    companion object {
        val instance by lazy {
            MaxAppOpen()
        }
    }
    private var ready: Boolean = false
    override val retryable: Boolean
        get() = ready
    override val name: String
        get() = MaxAdConfig.PLATFORM_NAME
    override val placement: String
        get() = ServerConfig.appConfig.adAppOpenUnionId

    private var appOpenAd: MaxAppOpenAd? = null
    private var adListener: MaxAppOpenListener? = null

    override fun doLoad(ad: AdUnit, pad: AdResult, listener: AdSession) {
        appOpenAd?.apply {
            if (isReady) {
                // The session is stored before showAd so that onAdDisplayed, which may fire at
                // once, finds it.
                adListener!!.showSession().value = listener
                showAd(listener.pname, ad.cacheKey)
                return
            }
        }
        listener.onShowError(Exception("not ready yet"))
    }

    override fun requestResult(fn: (AdResult?, Throwable?) -> Unit) {
        // An empty placement fails at once, before any SDK object is created.
        if (placement.isEmpty()) {
            fn(null, Exception("unionId empty"))
            return
        }

        if (appOpenAd == null) {
            // Needs a non-null current activity on the first call; later calls reuse this ad and
            // listener.
            appOpenAd = MaxAppOpenAd(placement, AppContext.currentActivity!!)
            adListener = MaxAppOpenListener(this) {
                // Readiness is read live from the SDK ad, so results built later reflect whether
                // it can still be shown.
                appOpenAd!!.isReady
            }
            appOpenAd!!.setRevenueListener(adListener!!)
            appOpenAd!!.setListener(adListener!!)
        }
        // This replaces any callback still waiting, and a replaced callback is never invoked.
        adListener!!.pendingLoad().value = fn

        appOpenAd!!.loadAd()
    }
}
