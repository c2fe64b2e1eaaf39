/*
 * Loads, places and bids Bigo banner ads for the banner slot. requestPad asks the Bigo SDK for one
 * standard-size banner on the unit id from unionName. It hands the caller either a BigoBannerPad
 * or an exception built from the SDK error code and message. attachPad then wires logging and
 * impression revenue reporting onto that pad's ad and puts its view into AdDisplayManager's banner
 * container at the given position. preparePad empties that position and destroys the ad, while the
 * pad itself reports its bid price, availability and auction outcome back to the SDK bid.
 */
package com.pridavo.sdk.business.ad1.bigo

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.pridavo.sdk.business.ads.AdDisplayManager
import com.pridavo.sdk.business.ads.AdEventReporter
import com.pridavo.sdk.business.ads.AdInfo
import com.pridavo.sdk.business.ads.AdItem
import com.pridavo.sdk.business.ads.AdPlacement
import com.pridavo.sdk.business.ads.BannerSource
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdSize
import sg.bigo.ads.api.BannerAd
import sg.bigo.ads.api.BannerAdLoader
import sg.bigo.ads.api.BannerAdRequest

class BigoBanner:BannerSource() {
    /**
     * The result arrives only through fn, from the SDK load listener, and each listener path
     * passes exactly one non-null argument.
     */
    override fun requestPad(fn: (AdItem?, Throwable?) -> Unit) {
        val adRequest = BannerAdRequest.Builder()
            .withSlotId(unionName)
            .withAdSizes(AdSize.BANNER)
            .build()
        val loader = BannerAdLoader.Builder().withAdLoadListener(object: sg.bigo.ads.api.AdLoadListener<BannerAd> {
            override fun onAdLoaded(ad: BannerAd) {
                fn(BigoBannerPad(ad),null)
            }

            override fun onError(err: AdError) {
                fn(null,Exception("code=${err.code},msg=${err.message}"))
            }

        }).build()
        loader.loadAd(adRequest)
    }

    override fun attachPad(pad: AdItem, position:AdPlacement.AdPosition) {
        // Casting means pad must have come from this source's requestPad; any other AdItem throws
        // ClassCastException here.
        val it = pad as BigoBannerPad
        val bannerAd = it.bannerAd
            bannerAd.setAdInteractionListener(object : AdInteractionListener {
                override fun onAdClicked() {
                    Napier.d { "BigoBanner onAdClicked" }
                }

                override fun onAdClosed() {
                    Napier.d { "BigoBanner onAdClosed" }
                }

                override fun onAdError(error: AdError) {
                    Napier.e { "BigoBanner onAdError,code=${error.code},msg=${error.message}" }
                }

                // Revenue is reported on every impression, with the type and name taken from the
                // AdPlacement object and the price from a fresh BannerAdInfo snapshot.
                override fun onAdImpression() {
                    AdPlacement.let {
                        AdEventReporter.reportRevenue(it.adType, BannerAdInfo(bannerAd), it.name)
                    }
                    Napier.d { "BigoBanner onAdImpression" }
                }

                override fun onAdOpened() {
                    Napier.d { "BigoBanner onAdOpened" }
                }
            })
            // FrameLayout params with wrap-content size and both gravities centre the banner view
            // inside the slot that fillPosition places it in.
            bannerAd.adView().layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            )
            AdDisplayManager.bannerContainer.fillPosition(bannerAd.adView(),position)
        }

    override val adName: String
        get() = BigoPlatform.NAME

    override val unionName: String
        get() = BigoPlatform.instance.getBannerUnitId()

    override fun preparePad(pad: AdItem,position:AdPlacement.AdPosition) {
        // The position is cleared before the ad is destroyed, so the container never keeps showing
        // a view whose ad is already gone.
        AdDisplayManager.bannerContainer.clearPosition(position)
        (pad as BigoBannerPad).let {
            it.bannerAd.destroy()
        }
    }

    inner class BigoBannerPad constructor(val bannerAd: BannerAd): AdItem(this@BigoBanner) {

        /**
         * Starts false and is set only by onLoss.
         */
        val destroyed= atomic(false)
        override val price: Double get() {
            return bannerAd.bid?.price ?:0.0
        }

        override val platformId: String
            get() = BigoPlatform.NAME

        /**
         * Returns false once onLoss has run; otherwise it is the inverse of the SDK expiry flag.
         */
        override fun isAvailable(now: Long): Boolean {
            return if(destroyed.value) false else !isExpired(now)
        }

        /**
         * now is ignored; expiry is decided solely by the SDK ad.
         */
        override fun isExpired(now: Long): Boolean {
            return bannerAd.isExpired
        }

        /**
         * Marking the pad destroyed first makes it unavailable even when the ad has no bid to
         * notify.
         */
        override fun onLoss(price: Double, firstName: String) {
            destroyed.value=true
            bannerAd.bid?.notifyLoss(price,firstName,101)
        }

        override fun onWin(price: Double, secondName: String) {
            bannerAd.bid?.notifyWin(price,secondName)
        }
    }

    inner class BannerAdInfo constructor(ad: BannerAd)  : AdInfo{
        /**
         * Read once at construction, so a missing bid gives 0.0 and later bid changes are not
         * seen.
         */
        override val price: Double=ad.bid?.price ?: 0.0
        override val currency: String
            get() = "USD"
        override val adUnitId: String="exact"
        override val id: String
            get() = BigoPlatform.NAME
        override val platformName: String
            get() = BigoPlatform.NAME
        override val tag: String
            get() = unionName

        override val sessionId: String=""
    }

}
