/*
 * Holds the AdMob ad-unit ids taken from config and picks which loaders the provider exposes. The
 * interstitial loader is primary and the rewarded loader is secondary, each only when
 * isConfigEnabled() is true and its id is non-empty. Both ids start empty, so applyConfig must run
 * before either loader can be returned.
 */
package com.pridavo.sdk.business.ad1.admob

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.pridavo.sdk.business.ads.AdProvider
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.BannerSource
import com.pridavo.sdk.common.AppContext

object AdmobConfig: AdProvider() {
    const val PLATFORM_NAME = "admob"
    const val ENABLED = true
    /**
     * Volatile so that ids written by applyConfig are seen by the loader getters on other threads.
     */
    @Volatile
    var rewardUnionId: String = ""
    @Volatile
    var interUnionId: String = ""
    override val adKey: String
        get() = PLATFORM_NAME
    override val disableMode: Boolean
        get() = ENABLED

    override fun applyConfig(configGet: (String) -> String) {
        rewardUnionId = configGet("stardust_res_AD_ADMOB_REWARD_UNION_ID")
        interUnionId = configGet("stardust_res_AD_ADMOB_INTER_UNION_ID")
    }
    override val primaryLoader: AdLoader?
        get() = if (isConfigEnabled() && interUnionId.isNotEmpty())
            AdmobInterstitialPlatform.instance
        else null
    override val secondaryLoader: AdLoader?
        get() = if (isConfigEnabled() && rewardUnionId.isNotEmpty())
            AdmobRewardedPlatform.instance
        else null
    override val bannerAd: BannerSource? get() = null

    override fun onRetry(retryCount: Int) {
        // Throws NullPointerException when no activity is current.
        MobileAds.initialize(AppContext.currentActivity!!) { onInitialized(it) }
    }

    private inline fun onInitialized(status: InitializationStatus) {

    }
}
