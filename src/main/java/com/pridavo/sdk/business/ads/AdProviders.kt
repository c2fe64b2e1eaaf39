package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.ad1.admob.AdmobConfig
import com.pridavo.sdk.business.ad1.bigo.BigoPlatform
import com.pridavo.sdk.business.ad1.max.MaxAppOpen
import com.pridavo.sdk.business.ad1.max.MaxAdConfig

object AdProviders {

    /**
     * maxAdSource is not in this list; it is reached only through its own getter below.
     */
    val adProviders = listOf(MaxAdConfig, AdmobConfig, BigoPlatform.instance)

    /**
     * A getter, so each read returns MaxAppOpen.instance at that moment.
     */
    val maxAdSource: AdLoader
        get() {
            return MaxAppOpen.instance
        }

}
