/*
 * Supplies the AppLovin MAX provider to the ad framework: a new banner source on each access, the
 * shared interstitial loader as the primary loader and the shared rewarded loader as the secondary
 * one, plus SDK setup in onRetry.
 */
package com.pridavo.sdk.business.ad1.max

import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pridavo.sdk.business.ads.AdProvider
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.BannerSource
import com.pridavo.sdk.business.ads.ConsentManager
import com.pridavo.sdk.common.AppContext
import io.github.aakira.napier.Napier

object MaxAdConfig : AdProvider() {
    override val bannerAd: BannerSource
        get() {
            return MaxBannerAd()
        }
    override val primaryLoader: AdLoader
        get() = MaxInterstitial.instance
    override val adKey: String
        get() = PLATFORM_NAME

    // 常量
    const val PLATFORM_NAME = "max"

    override val secondaryLoader: AdLoader
        get() = MaxRewarded.instance

    /**
     * Consent and the MAX mediation provider are set before initializeSdk so the SDK starts with
     * them; once it is initialized, the reported country code is logged and stored as the
     * Crashlytics key "country".
     */
    override fun onRetry(retry: Int) {
        Napier.d { "PlatformMax initSDK" }
        AppLovinPrivacySettings.setHasUserConsent(ConsentManager.hasConsent(), AppContext.currentActivity)
        AppLovinSdk.getInstance(AppContext.application).mediationProvider =
            AppLovinMediationProvider.MAX
        AppLovinSdk.initializeSdk(AppContext.application) { configuration ->
            Napier.d { "PlatformMax initialized - ${configuration.countryCode}" }
            FirebaseCrashlytics.getInstance().setCustomKey("country", configuration.countryCode)
        }
    }

}
