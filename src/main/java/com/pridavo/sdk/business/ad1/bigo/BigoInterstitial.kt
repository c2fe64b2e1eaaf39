/*
 * Loads and shows Bigo interstitial ads through a single lazily created instance. requestResult
 * asks the SDK for an ad on the placement unit id, passing BigoPlatform.mediationInfo as extra
 * data. It returns the ad wrapped in a BigoInterstitialAd, or an exception with the SDK code and
 * message. doLoad takes that result, forwards each SDK interaction event to the AdSession and then
 * shows the ad.
 */
package com.pridavo.sdk.business.ad1.bigo

import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.AdResult
import com.pridavo.sdk.business.ads.AdSession
import com.pridavo.sdk.business.ads.AdUnit
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.InterstitialAd
import sg.bigo.ads.api.InterstitialAdLoader
import sg.bigo.ads.api.InterstitialAdRequest

class BigoInterstitial:AdLoader() {

    companion object{
        /**
         * Kotlin's default lazy is synchronized, so concurrent callers of getInstance get the same
         * object.
         */
        private val instance: Lazy<BigoInterstitial> = lazy { BigoInterstitial() }
        fun getInstance():BigoInterstitial{
            return instance.value
        }
    }
    override fun requestResult(fn: (AdResult?, Throwable?) -> Unit) {
        val adRequest = InterstitialAdRequest.Builder()
            .withSlotId(placement)
            .build()
        val loader = InterstitialAdLoader.Builder()
            .withExt(BigoPlatform.mediationInfo)
            .withAdLoadListener(object : AdLoadListener<InterstitialAd> {
                override fun onAdLoaded(ad: InterstitialAd) {
                    fn(BigoInterstitialAd(this@BigoInterstitial,ad),null)
                }

                override fun onError(error: AdError) {
                    fn(null,Exception("code=${error.code},msg=${error.message}"))
                }

            }).build()
        loader.loadAd(adRequest)
    }

    override val name: String
        get() = BigoPlatform.NAME

    override val placement: String
        get() = BigoPlatform.instance.getInterUnitId()

    override fun doLoad(ad: AdUnit, pad: AdResult, listener: AdSession) {
        (pad as BigoInterstitialAd).let {
            val b = it.ad
            b.setAdInteractionListener(object : AdInteractionListener{
                override fun onAdClicked() {
                    // Click, impression and open each wrap the ad in a new BigoBiddingAd before
                    // handing it to the session.
                    listener.reportClick(BigoBiddingAd( this@BigoInterstitial, b))
                }

                // The ad is destroyed on close and on display error, before the session is told,
                // so a finished ad is not shown again.
                override fun onAdClosed() {
                    b.destroy()
                    listener.closeAsync()
                }

                override fun onAdError(error: AdError) {
                    b.destroy()
                    listener.onShowError(Exception("code=${error.code},msg=${error.message}"))
                }

                override fun onAdImpression() {
                    listener.reportPad(BigoBiddingAd( this@BigoInterstitial, b))
                }

                override fun onAdOpened() {
                    listener.onShow(BigoBiddingAd( this@BigoInterstitial, b))
                }
            })
            // show runs only after the listener is set, so the open and impression events reach
            // the session.
            b.show()
        }
    }
}
