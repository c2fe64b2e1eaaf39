package com.pridavo.sdk.business.init

import com.pridavo.sdk.common.AppContext
import io.github.aakira.napier.Napier

/**
 * Startup job run once at init: reads the attribution parameters of the launch link (media_source,
 * campaign, af_sub1, af_sub2) and, when any is present, sets them as the "attribution" user property.
 */
class StartupTask {
    fun start() {
        val uri = AppContext.currentActivity?.intent?.data
        if (uri == null || uri.isOpaque) {
            return
        }
        val data = AttributionData.parse(
            listOf("media_source", "campaign", "af_sub1", "af_sub2").associateWith { uri.getQueryParameter(it) }
        )
        if (data.mediaSource.isEmpty() && data.campaign.isEmpty() && data.afSub1.isEmpty() && data.afSub2.isEmpty()) {
            return
        }
        Napier.i { "StartupTask attribution=$data" }
        InitManagerBase.setUserProperty2("attribution", data.toString())
    }
}
