/*
 * Loads and shows Bigo rewarded video ads through a single lazily created instance, on the reward
 * unit id and with BigoPlatform.mediationInfo as extra data. A loaded RewardVideoAd is returned in
 * the same BigoInterstitialAd wrapper used for interstitials, or the load fails with an exception
 * holding the SDK code and message. doLoad unwraps it, forwards click, impression, open, close,
 * error and reward events to the AdSession, then shows the video.
 */
package com.pridavo.sdk.business.ad1.bigo

import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.AdResult
import com.pridavo.sdk.business.ads.AdSession
import com.pridavo.sdk.business.ads.AdUnit
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.RewardAdInteractionListener
import sg.bigo.ads.api.RewardVideoAd
import sg.bigo.ads.api.RewardVideoAdLoader
import sg.bigo.ads.api.RewardVideoAdRequest

class BigoRewardVideo:AdLoader(){
    companion object{
        private val instance: Lazy<BigoRewardVideo> = lazy { BigoRewardVideo() }
        fun getInstance():BigoRewardVideo{
            return instance.value
        }
    }
    override fun requestResult(fn: (AdResult?, Throwable?) -> Unit) {
        val adRequest = RewardVideoAdRequest.Builder()
            .withSlotId(placement)
            .build()
        val loader = RewardVideoAdLoader.Builder()
            .withExt(BigoPlatform.mediationInfo)
            .withAdLoadListener(object : AdLoadListener<RewardVideoAd> {
                override fun onAdLoaded(ad: RewardVideoAd) {
                    // This reuses the interstitial wrapper, and doLoad relies on the wrapped ad
                    // being a RewardVideoAd.
                    fn(BigoInterstitialAd(this@BigoRewardVideo,ad),null)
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
        get() = BigoPlatform.instance.getRewardUnitId()

    override fun doLoad(ad: AdUnit, pad: AdResult, listener: AdSession) {
        (pad as BigoInterstitialAd).let {
            // This second cast throws if the wrapper holds a non-rewarded ad, so only results from
            // this loader's requestResult belong here.
            val rb= it.ad as RewardVideoAd
            rb.setAdInteractionListener(object :RewardAdInteractionListener{
                override fun onAdClicked() {
                    listener.reportClick(BigoBiddingAd( this@BigoRewardVideo, rb))
                }

                // As with interstitials, the ad is destroyed before the session is told about a
                // close or an error.
                override fun onAdClosed() {
                    rb.destroy()
                    listener.closeAsync()
                }

                override fun onAdError(error: AdError) {
                    rb.destroy()
                    listener.onShowError(Exception("code=${error.code},msg=${error.message}"))
                }

                override fun onAdImpression() {
                    listener.reportPad(BigoBiddingAd( this@BigoRewardVideo, rb))
                }

                override fun onAdOpened() {
                    listener.onShow(BigoBiddingAd( this@BigoRewardVideo, rb))
                }

                // This grants the reward through the session, and it is the only event beyond
                // those the interstitial listener handles.
                override fun onAdRewarded() {
                    listener.rewardAsync()
                }

            })
            // The video is shown only after the listener is attached, so no callback is missed.
            rb.show()
        }
    }
}
