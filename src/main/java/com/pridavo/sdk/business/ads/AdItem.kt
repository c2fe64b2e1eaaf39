/*
 * Base for an ad loaded from a BannerSource: an ad is available while not expired, and onWin and
 * onLoss are empty hooks that BannerManager calls after ranking.
 */
package com.pridavo.sdk.business.ads

abstract class AdItem(val platform: BannerSource) {

    abstract fun isExpired(time: Long): Boolean

    open fun isAvailable(time: Long) = !isExpired(time)

    abstract val price: Double

    abstract val platformId: String

    val platformName: String
        get() = platform.adName

    open fun onLoss(price: Double, firstName: String) {

    }

    open fun onWin(price: Double, secondName: String) {

    }
}
