/*
 * Shows the highest-priced valid banner for one AdPosition and drives a timed refresh cycle.
 * Sources are the bannerAd of each provider. selectBest collects their valid ads, ranks them by
 * price and reports wins and losses. show places the winner through
 * AdDisplayManager.bannerContainer. autoRefreshing is shared state that lets show skip calls while
 * a cycle is pending.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.common.executor.ThreadDispatcher
import io.github.aakira.napier.Napier
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class BannerManager(val position: AdPlacement.AdPosition) {

    private var currentAd: AdItem? = null
    var autoRefreshing = false
    /**
     * Lazy, so providers registered after the first use are not included.
     */
    private val sources by lazy {
        AdProviders.adProviders.mapNotNull { it.bannerAd }
    }

    fun refreshAll() {
        // One timestamp is given to every source, so all loads in a pass see the same time.
        val time = System.currentTimeMillis()
        for (source in sources) {
            source.loadBanner(time)
        }
    }

    fun show(enableAutoRefresh: Boolean) {
        val container = AdDisplayManager.bannerContainer
        if (!container.isVisible) {
            Napier.d { "BannerManager doShow view is not visible" }
            return
        }
        // On a refreshable container, a manual call (enableAutoRefresh false) is skipped while a
        // cycle is pending. On a non-refreshable one, any call is skipped once autoRefreshing is
        // set, which happens after the first banner is shown and is not cleared in this class.
        if (container.isAutoRefreshable) {
            if (!enableAutoRefresh && autoRefreshing) {
                Napier.d { "BannerManager doShow enableAutoRefresh autoRefreshing" }
                return
            }
        } else if (autoRefreshing) {
            Napier.d { "BannerManager doShow autoRefreshing" }
            return
        }
        val banner = selectBest()
        if (banner != null) {
            // The old slot is cleared only when the platform changes, and the old ad's platform is
            // told to prepare it before the new ad is shown.
            if (currentAd != null) {
                if (currentAd!!.platformName != banner.platformName) {
                    AdDisplayManager.bannerContainer.clearPosition(position)
                }
                currentAd!!.platform.preparePad(currentAd!!, position)
            }
            banner.platform.show(banner, position)
            currentAd = banner
        }
        // Each call posts a refresh 10 s later, but the flag arms the 30 s re-show only once per
        // cycle. For example, a show at 0 s refreshes at 10 s and shows again at 30 s, which then
        // refreshes at 40 s and shows at 60 s. The timed call clears the flag first so it is not
        // skipped.
        if (AdDisplayManager.bannerContainer.isAutoRefreshable) {
            ThreadDispatcher.postDelayedOnMain(10.0.toDuration(DurationUnit.SECONDS)) {
                refreshAll()
            }
            Napier.d { "BannerManager autoRefreshing=${autoRefreshing}" }
            if (!autoRefreshing) {
                autoRefreshing = true
                ThreadDispatcher.postDelayedOnMain(30.0.toDuration(DurationUnit.SECONDS)) {
                    autoRefreshing = false
                    show(false)
                }
            }
        } else if (banner != null) {
            autoRefreshing = true
        }
    }

    private fun selectBest(): AdItem? {
        val pads = ArrayList<AdItem>()
        val time = System.currentTimeMillis()
        for (i in sources) {
            i.addValidPad(time, pads)
        }

        // With no ads this returns null, and a single ad is returned without onWin or onLoss.
        if (pads.size <= 1) return pads.firstOrNull()

        if (pads.size > 1) {
            // Example: prices 3.0, 5.0 and 4.0 sort to 5.0, 4.0, 3.0. The 5.0 ad gets onWin(4.0,
            // …) and the other two get onLoss(5.0, …).
            pads.sortByDescending { it.price }
        }

        val best: AdItem = pads[0]
        val runnerUp: AdItem = pads[1]
        // The best ad is told the runner-up's price, every other ad the best one's.
        for ((i, ad) in pads.withIndex()) {
            if (i == 0) {
                ad.onWin(runnerUp.price, runnerUp.platformId)
            } else {
                ad.onLoss(best.price, best.platformId)
            }
        }
        return best
    }

}
