/*
 * Forwards ad impression revenue to the Adjust SDK and, when an event token is configured, also
 * tracks a plain Adjust event for each impression. The companion's init reads both tokens from the
 * channel setting, configures Adjust for production and registers an attribution callback that
 * stores the Adjust id and posts a FAIDReady event. init must run before impressions arrive,
 * because the event token it stores is read on every impression.
 */
package com.pridavo.sdk.business.push

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.pridavo.sdk.business.AppMetaSettings
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.helper.MetaDataReader

class AdjustTracker : EventListener {
    override fun onAdImpression(eventParams: Map<EventKey, Any?>) {
        // Each key read here must hold a non-null value of the cast type: a Double for Value and
        // Strings for the rest. Otherwise the cast throws, and this method does not catch it.
        val revenue = AdjustAdRevenue(eventParams[EventKey.AdPlatform] as String)
        revenue.setRevenue(eventParams[EventKey.Value] as Double, eventParams[EventKey.Currency] as String)
        revenue.setAdRevenueNetwork(eventParams[EventKey.AdSource] as String)
        revenue.setAdRevenueUnit(eventParams[EventKey.AdUnitName] as String)
        revenue.setAdRevenuePlacement(eventParams[EventKey.AdPlacement] as String)
        revenue.addPartnerParameter("ad_type", eventParams[EventKey.AdFormat] as String)
        Adjust.trackAdRevenue(revenue)
        // eventToken stays null until init runs, and also when the channel has no '^' part; in
        // either case only the revenue is tracked.
        var token = eventToken
        if (!token.isNullOrEmpty()) {
            val event = AdjustEvent(token)
            event.addPartnerParameter("ad_type", eventParams[EventKey.AdFormat] as String)
            Adjust.trackEvent(event)
        }
    }

    override fun onAdClick(eventParams: Map<EventKey, Any?>) {

    }

    override fun onRegistration(eventParams: Map<EventKey, Any?>) {

    }

    override fun onLogin(eventParams: Map<EventKey, Any?>) {

    }

    companion object {
        @Volatile
        private var eventToken: String? = null

        @JvmStatic
        fun init() {
            // The channel value holds the app token and an optional event token, separated by '^'
            val tokens = AppMetaSettings.channel.split('^')
            // For example, a channel "abc^xyz" gives app token "abc" and event token "xyz", while
            // "abc" alone gives a null event token.
            val appToken = tokens[0]
            eventToken = tokens.getOrNull(1)
            // AppContext.currentActivity must be set when init is called, or the !! throws.
            val config = AdjustConfig(AppContext.currentActivity!!, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION)
            val fbAppId = MetaDataReader.readMetaData("com.facebook.sdk.ApplicationId")
            if (!fbAppId.isNullOrEmpty()) {
                config.setFbAppId(fbAppId)
            }
            config.setOnAttributionChangedListener(::onAttributionChanged)
            Adjust.onCreate(config)
        }

        private fun onAttributionChanged(it: AdjustAttribution) {
            ServerConfig.deviceInfo.oaid = "a:${it.adid}"
            sendAsync(EventType.FAIDReady.ordinal)
        }

    }
}
