/*
 * Exposes an AdLoader's name and placement through AdInfo, with currency fixed to USD.
 */
package com.pridavo.sdk.business.ads

abstract class AdPlatformAdapter(val platform: AdLoader) : AdInfo {
    override val platformName: String
        get() = platform.name

    override val currency: String
        get() = "USD"

    override val tag: String
        get() = platform.placement
}
