/*
 * Holds Bigo configuration and hands out Bigo loaders. The app id and unit ids live in companion
 * fields, so they are shared by every instance. They are filled by applyConfig or the setters and
 * read by the getters. Banner, primary and secondary sources exist only when the config is
 * enabled, the app id is set and the matching unit id is set. onRetry records consent and starts
 * the SDK with the app id.
 */
package com.pridavo.sdk.business.ad1.bigo

import com.applovin.sdk.AppLovinSdk
import com.pridavo.sdk.business.ads.AdProvider
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.BannerSource
import com.pridavo.sdk.business.ads.ConsentManager
import com.pridavo.sdk.common.AppContext
import io.github.aakira.napier.Napier
import org.json.JSONObject
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.ConsentOptions
import sg.bigo.ads.api.AdConfig

class BigoPlatform: AdProvider() {
    companion object {
        /**
         * Eagerly created shared instance; the companion fields it uses are shared with any other
         * instance.
         */
        val instance = BigoPlatform()

        const val NAME="bigo"

        const val ENABLED = true
        /**
         * Volatile so that ids written by applyConfig or the setters on one thread are seen by
         * getters running on another.
         */
        @Volatile
         private var appId:String = ""

        // JSON describing the MAX mediation setup; empty if it cannot be built
        val mediationInfo: String by lazy {
            // The lazy block runs once; if building the JSON throws, the empty value is cached and
            // never retried.
            var mediationInfo = ""
            try {
                val jsonObject = JSONObject()
                jsonObject.putOpt("mediationName", "max")
                jsonObject.putOpt("mediationVersion", AppLovinSdk.VERSION)
                jsonObject.putOpt("adapterVersion", "4.8.1.0")
                mediationInfo = jsonObject.toString()
            } catch (_: Throwable) {
            }
            mediationInfo
        }

        @Volatile
        private var rewardUnitId = ""
        private fun logInitialized() {
            Napier.d { "PlatformBigo initialized" }
        }

        @Volatile
        private var interUnitId = ""
        @Volatile
        private var bannerUnitId = ""
    }
    fun setAppId(v:String){
        appId=v
    }

    fun setBannerUnitId(v:String){
        bannerUnitId=v
    }
    fun setInterUnitId(v:String){
        interUnitId=v
    }
    fun setRewardUnitId(v:String){
        rewardUnitId=v
    }

    /**
     * Each call builds a new BigoBanner rather than reusing one, so callers should keep the
     * instance they get.
     */
    override val bannerAd: BannerSource? get() {

        return if (!isConfigEnabled() || appId.isEmpty() || bannerUnitId.isEmpty()) {
            null
        } else {
            return BigoBanner()
        }
    }

    override val disableMode: Boolean
        get() = ENABLED
    override val adKey: String
        get() = NAME
    /**
     * The interstitial loader is a shared singleton; it is offered only while the interstitial
     * unit id is non-empty.
     */
    override val primaryLoader: AdLoader? get() {
        return if (!isConfigEnabled() || appId.isEmpty() || interUnitId.isEmpty()){
            null
        } else {
            BigoInterstitial.getInstance()
        }
    }

    /**
     * The secondary slot is the reward-video singleton, gated on the reward unit id.
     */
    override val secondaryLoader: AdLoader? get() {
        return if (!isConfigEnabled() || appId.isEmpty() || rewardUnitId.isEmpty()){
            null
        } else {
            BigoRewardVideo.getInstance()
        }
    }
    fun getAppId(): String {
        return appId
    }

    fun getBannerUnitId(): String {
        return bannerUnitId
    }

    fun getMediationInfo(): String {
        return mediationInfo
    }

    fun getInterUnitId(): String {
        return interUnitId
    }

    fun getRewardUnitId(): String {
        return rewardUnitId
    }

    /**
     * Does nothing without an app id. GDPR and CCPA consent are recorded as the user answered the
     * consent form before initialize runs. A null current activity throws at the first !!.
     */
    override fun onRetry( retryCount:Int) {
        Napier.d { "PlatformBigo initSDK-$appId" }
        if (appId.isEmpty()) {
            Napier.d { "PlatformBigo appId empty" }
            return
        }
        // Both consent flags are set before initialize, so the SDK starts with the user's answer
        // already applied; retryCount does not change this path.
        BigoAdSdk.setUserConsent(
            AppContext.currentActivity!!,
            ConsentOptions.GDPR,
            ConsentManager.hasConsent()
        )
        BigoAdSdk.setUserConsent(
            AppContext.currentActivity!!,
            ConsentOptions.CCPA,
            ConsentManager.hasConsent()
        )
        val adConfig =
            AdConfig.Builder()
                .setAppId(appId)
                .build()
        // The completion callback only logs, so nothing here waits for initialization to finish.
        BigoAdSdk.initialize(
            AppContext.currentActivity!!,
            adConfig
        ) { logInitialized() }
    }
    /**
     * Every call overwrites all four ids. A key that resolves to an empty string turns off the
     * matching source on the next getter read.
     */
    override fun applyConfig(configGet: (String) -> String) {
        appId= configGet("stardust_res_AD_BIGO_APP_ID")
        rewardUnitId= configGet("stardust_res_AD_BIGO_REWARD_UNION_ID")
        interUnitId= configGet("stardust_res_AD_BIGO_INTER_UNION_ID")
        bannerUnitId= configGet("stardust_res_AD_BIGO_BANNER_UNION_ID")
    }
}
