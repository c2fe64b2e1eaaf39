/*
 * Turns ad events into two kinds of report. logEvent adds the ad's type and id to a data map and
 * caches the record on ServerConfig.pushClient under /flowsdk/ad. The revenue and click reporters
 * send that record and also dispatch a typed event through EventDispatcher, using readable format
 * names. Both reporters take their platform, unit tag and session values from the AdInfo.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.push.EventDispatcher
import com.pridavo.sdk.business.push.EventKey
import com.pridavo.sdk.business.push.EventType
import com.pridavo.sdk.common.util.formatDecimal

object AdEventReporter {

    /**
     * Maps ad type codes to format names for dispatched events; an unlisted code, such as "2",
     * dispatches an empty format.
     */
    val adTypeNames = mapOf(
        "1" to "app_open",
        "3" to "interstitial",
        "6" to "rewarded_video",
        "4" to "banner"
    )

    fun logEvent(
        event: String,
        ad: AdDescriptor,
        platform: String?,
        code: String?,
        data: MutableMap<String, String?>
    ) {
        // Writes into the caller's map, replacing any existing adtype or id entries.
        data["adtype"] = ad.adType
        data["id"] = ad.id
        ServerConfig.pushClient.cacheEvent(
            "/flowsdk/ad",
            mapOf(
                "union" to AdCodes.platformCode(platform),
                "code" to code,
                "event" to event,
                "data" to data
            )
        )
    }

    fun reportRevenue(
        ad: AdDescriptor,
        pad: AdInfo,
        pname: String
    ) {
        // recpm carries the price as given, formatted by formatDecimal(4), while the dispatched
        // Value below is that price divided by 1000, so a price of 3000 dispatches 3.
        val recpm = pad.price.formatDecimal(4)

        logEvent(
            "revenue",
            ad,
            pad.platformName,
            pad.tag, mutableMapOf(
                "pname" to pname,
                "runion" to pad.id,
                "rcode" to pad.sessionId,
                "recpm" to recpm,
                "precision" to (pad.adUnitId ?: ""),
                "currency" to pad.currency,
            )
        )

        EventDispatcher.dispatch(
            EventType.AdRevenue, mapOf(
                EventKey.AdPlatform to pad.platformName,
                EventKey.AdSource to pad.id,
                EventKey.AdFormat to (adTypeNames[ad.adType] ?: ""),
                EventKey.AdUnitName to pad.tag,
                EventKey.AdPrecision to (pad.adUnitId ?: ""),
                EventKey.AdPlacement to pad.sessionId,
                EventKey.Value to pad.price / 1000,
                EventKey.Currency to pad.currency,
            )
        )
    }

    fun reportClick(
        ad: AdDescriptor,
        pad: AdInfo,
        pname: String
    ) {
        // Clicks send no price, currency or precision.
        logEvent(
            "click",
            ad,
            pad.platformName,
            pad.tag, mutableMapOf(
                "pname" to pname,
                "runion" to pad.id,
                "rcode" to pad.sessionId,
            )
        )

        EventDispatcher.dispatch(
            EventType.AdClick, mapOf(
                EventKey.AdPlatform to pad.platformName,
                EventKey.AdFormat to (adTypeNames[ad.adType] ?: ""),
                EventKey.AdUnitName to pad.tag,
            )
        )
    }
}
