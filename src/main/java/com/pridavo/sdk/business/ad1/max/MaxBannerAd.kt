/*
 * Loads and shows a MAX banner in the shared banner container and reports its revenue. requestPad
 * builds one MaxAdView on first use, with auto refresh stopped, then stores the caller's callback
 * and starts a load. The view's listener answers that callback once, with the ad wrapped as
 * MaxBannerAdInfo. attachPad then places the same view into the container, so it must follow a
 * requestPad that created the view. Revenue events go to AdEventReporter through
 * MaxBannerAdAdapter.
 */
package com.pridavo.sdk.business.ad1.max

import android.view.Gravity
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.ads.AdDisplayManager
import com.pridavo.sdk.business.ads.AdEventReporter
import com.pridavo.sdk.business.ads.AdInfo
import com.pridavo.sdk.business.ads.AdItem
import com.pridavo.sdk.business.ads.AdPlacement
import com.pridavo.sdk.business.ads.BannerSource
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.util.DigestUtils
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic

class MaxBannerAd : BannerSource() {
    override val adName: String
        get() = MaxAdConfig.PLATFORM_NAME
    override val unionName: String
        get() = ServerConfig.appConfig.adBannerUnionId
    override var useTimeout: Boolean = true
    /**
     * Holds the callback of the load in progress; load outcomes take it with getAndSet(null), so
     * each request is answered at most once and an event with no pending request is dropped.
     */
    private val loadCallback = atomic<((x: AdItem?, Throwable?) -> Unit)?>(null)
    private var adView: MaxAdView? = null

    override fun requestPad(fn: (x: AdItem?, Throwable?) -> Unit) {
        // An empty banner unit id fails at once, before any view is created.
        if (unionName.isEmpty()) {
            fn(null, Exception("unionId is empty"))
            return
        }
        // The view and its listener are created once per instance and reused for every later load.
        if (this.adView == null) {
            this.adView = MaxAdView(unionName, AppContext.currentActivity).apply {
                // Full width; the height is the container's second size value in dp converted to
                // pixels, so 50 dp becomes 150 px at a density of 3.
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    AppLovinSdkUtils.dpToPx(AppContext.application, AdDisplayManager.bannerContainer.size.second),
                    Gravity.CENTER
                );
                setCustomData(this@MaxBannerAd.buildReportKey())
                setExtraParameter("allow_pause_auto_refresh_immediately", "true");
                // With auto refresh stopped, new ads load only when requestPad calls loadAd.
                stopAutoRefresh()
                setListener(object : MaxAdViewAdListener {
                       override fun onAdExpanded(ad: MaxAd) {
                           Napier.d { "MaxBanner onAdExpanded" }
                       }

                       override fun onAdCollapsed(ad: MaxAd) {
                           Napier.d { "MaxBanner onAdCollapsed" }
                       }

                       override fun onAdDisplayed(ad: MaxAd) {
                           Napier.d { "MaxBanner onAdDisplayed" }
                       }

                       override fun onAdHidden(ad: MaxAd) {
                           Napier.d { "MaxBanner onAdHidden" }
                       }

                       override fun onAdClicked(ad: MaxAd) {
                           Napier.d { "MaxBanner onAdClicked" }
                       }

                    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                        Napier.d { "MaxBanner onAdDisplayFailed,code=${error.code},msg=${error.message}" }
                    }

                    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                        loadCallback.getAndSet(null)?.invoke(
                            null,
                            Exception("code=${error.code},msg=${error.message}")
                        )
                    }

                    override fun onAdLoaded(ad: MaxAd) {
                        loadCallback.getAndSet(null)?.invoke(MaxBannerAdInfo(ad), null)
                    }


                });
                setRevenueListener {
                    this@MaxBannerAd.onRevenuePaid(it)
                }
            }
        }
        // The callback is stored before loadAd so a result delivered during the call still finds
        // it; a second request made before the first completes replaces the earlier callback,
        // which is then never called.
        this.loadCallback.value = fn
        this.adView!!.loadAd()
    }

    override fun attachPad(pad: AdItem, position: AdPlacement.AdPosition) {
        AdDisplayManager.bannerContainer.fillPosition(adView!!, position)
    }

    private fun onRevenuePaid(maxAd: MaxAd) {
        AdEventReporter.reportRevenue(
            AdPlacement.adType,
            MaxBannerAdAdapter(maxAd),
            AdPlacement.name
        )

    }

    inner class MaxBannerAdInfo(private val ad: MaxAd) : AdItem(this@MaxBannerAd) {
        override val price: Double
            get() = when (ad.revenuePrecision) {
                "exact", "estimated", "publisher_defined" -> ad.revenue * 1000
                else -> 0.0
            }
        override val platformId: String
            get() = ad.networkName
        private val loadTime = DigestUtils.now()
        /**
         * Expires 20 minutes (1,200,000 ms) after this item was created: an item created at time 0
         * counts as expired from currentTime 1,200,000 on.
         */
        override fun isExpired(currentTime: Long): Boolean {
            return loadTime + 20 * 60 * 1000 <= currentTime
        }

    }

    inner class MaxBannerAdAdapter(private val ad: MaxAd) : AdInfo {
        override val id: String
            get() = ad.networkName
        override val platformName: String
            get() = this@MaxBannerAd.adName
        override val price: Double
            get() = ad.revenue * 1000.0

        override val currency: String
            get() = "USD"
        override val adUnitId: String?
            get() = ad.revenuePrecision
        override val sessionId: String
            get() = ad.networkPlacement
        override val tag: String
            get() = this@MaxBannerAd.unionName
    }
}
