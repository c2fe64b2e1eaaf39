/*
 * Groups a provider's loaders and banner source and decides from remote config whether the
 * provider is active. In disableMode it stays on unless ad_<adKey>_disable is "1". Otherwise it is
 * on only when ad_<adKey>_enable is "1".
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.init.InitManager
import com.pridavo.sdk.common.SdkConfig

abstract class AdProvider {

    abstract val primaryLoader: AdLoader?

    abstract val secondaryLoader:  AdLoader?

    abstract val bannerAd: BannerSource?

    open val disableMode = false

    open val adKey = SdkConfig.instance.pushProvider

    open fun applyConfig(configGet: (key: String) -> String) {

    }

    fun isConfigEnabled(): Boolean {
        return if (disableMode) {
            InitManager.getRemoteString("ad_${adKey}_disable") != "1"
        } else {
            InitManager.getRemoteString("ad_${adKey}_enable") == "1"
        }
    }

    abstract fun onRetry(attempt: Int)

}
