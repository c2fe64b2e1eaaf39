/*
 * Loads and shows AdMob rewarded ads. requestResult loads one and returns it through fn as an
 * AdmobAd. doLoad later takes that AdmobAd, routes the SDK's paid, click, show, dismiss and
 * show-error callbacks to the AdSession, and shows it with a listener that grants the reward. One
 * instance is created lazily under a lock, and both steps assert that AppContext.currentActivity
 * is non-null.
 */
package com.pridavo.sdk.business.ad1.admob

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.pridavo.sdk.business.WhiteDeviceChecker
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.AdResult
import com.pridavo.sdk.business.ads.AdSession
import com.pridavo.sdk.business.ads.AdUnit
import com.pridavo.sdk.common.AppContext
import io.github.aakira.napier.Napier

class AdmobRewardedPlatform
    : AdLoader() {

    companion object {
        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AdmobRewardedPlatform() }
        val instance: AdmobRewardedPlatform by instanceLazy

        /**
         * Wraps each SDK revenue event in an AdmobPaidEvent that carries its AdValue and reports
         * it through reportPad.
         */
        private inline fun onPaidEvent(
            listener: AdSession,
            platform: AdLoader,
            adValue: AdValue) {
            val pad = AdmobPaidEvent(platform, adValue)
            listener.reportPad(pad)
        }
    }

    override val name: String
        get() = AdmobConfig.PLATFORM_NAME
    override val placement: String
        get() = AdmobConfig.rewardUnionId
    override val cacheable: Boolean
        get() = ready

    override fun requestResult(fn: (result: AdResult?, error: Throwable?) -> Unit) {
        // When isAdmobEnabled is true, the configured placement is required and an empty one fails
        // through fn without loading. Otherwise a warning is logged and the fixed unit id below is
        // used in place of placement.
        val unionId = when (WhiteDeviceChecker.isAdmobEnabled) {
            true -> {
                if (placement.isEmpty()) {
                    fn(null, Exception("unionId empty"))
                    return
                } else placement
            }
            else -> {
                // The log tag is the class's simple name, AdmobRewardedPlatform.
                Napier.w(tag = AdmobRewardedPlatform::class.simpleName) { "admob enable = false" }
                //官方测试id
                "ca-app-pub-3940256099942544/5224354917"
            }
        }
        val adRequest = AdRequest.Builder().build()
        // fn gets either the wrapped ad with a null error, or a null result with an Exception
        // holding the LoadAdError code and message.
        RewardedAd.load(AppContext.currentActivity!!, unionId, adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    fn(AdmobAd(this@AdmobRewardedPlatform, ad), null)
                }

                override fun onAdFailedToLoad(p0: LoadAdError) {
                    fn(
                        null,
                        Exception("code=${p0.code},msg=${p0.message}")
                    )
                }
            }
        )
    }

    var ready: Boolean = false
    override fun doLoad(ad: AdUnit, pad: AdResult, listener: AdSession) {
        // These casts throw ClassCastException unless pad is an AdmobAd wrapping a RewardedAd, as
        // produced by this class's requestResult.
        pad as AdmobAd
        val rewardedAd = pad.ad as RewardedAd
        // Listeners are attached before show() so that events fired during display reach the
        // session.
        rewardedAd.onPaidEventListener =
            OnPaidEventListener { onPaidEvent(listener, this@AdmobRewardedPlatform, it) }
        rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            // A click is reported through reportClick with no AdValue, so its price is 0.0.
            override fun onAdClicked() {
                listener.reportClick(AdmobPaidEvent(this@AdmobRewardedPlatform, null))
            }

            override fun onAdDismissedFullScreenContent() {
                listener.closeAsync()
            }

            override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                listener.onShowError(
                    Exception("code=${p0.code},msg=${p0.message}")
                )
            }

            override fun onAdShowedFullScreenContent() {
                // Showing is reported with a null AdValue, so its price is 0.0.
                listener.onShow(AdmobPaidEvent(this@AdmobRewardedPlatform, null))
            }
        }
        // rewardAsync() comes only from the earned-reward callback, separately from dismissal.
        rewardedAd.show(AppContext.currentActivity!!, object : OnUserEarnedRewardListener {
            override fun onUserEarnedReward(p0: RewardItem) {
                listener.rewardAsync()
            }
        })
    }
}
