/*
 * Singleton listener that turns ad and user events into Facebook app events. initLogger must be
 * called once a current activity exists. Until then the logger is null, and every handler builds
 * its bundle but logs nothing. initLogger also stores Facebook's anonymous device GUID in the
 * shared device info. Each handler catches any Throwable and passes it to ExceptionReporter, so a
 * bad parameter drops only that one event without failing the caller.
 */
package com.pridavo.sdk.business.push

import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ExceptionReporter

class FacebookTracker private constructor() : EventListener {
    @Volatile
    private var logger: AppEventsLogger? = null

    fun initLogger() {
        try {
            // Any failure here, including a null current activity, is reported and leaves the
            // logger unset.
            logger = AppEventsLogger.newLogger(AppContext.currentActivity!!)
            ServerConfig.deviceInfo.did1 = AppEventsLogger.getAnonymousAppDeviceGUID(AppContext.currentActivity!!)
        } catch (e: Throwable) {
            ExceptionReporter.reportException(e)
        }
    }

    override fun onAdImpression(eventParams: Map<EventKey, Any?>) {
        try {
            var params = Bundle()
            // toString turns a missing key into the text "null" rather than failing.
            params.putString("ad_type", eventParams[EventKey.AdFormat].toString())
            // Value must be a Double; otherwise the cast throws, the exception is reported and no
            // impression is logged.
            params.putDouble("_valueToSum", eventParams[EventKey.Value] as Double)
            params.putString("fb_currency", eventParams[EventKey.Currency].toString())
            logger?.logEvent("AdImpression", params)
        } catch (e: Throwable) {
            ExceptionReporter.reportException(e)
        }
    }

    override fun onAdClick(eventParams: Map<EventKey, Any?>) {
        try {
            var params = Bundle()
            params.putString("ad_type", eventParams[EventKey.AdFormat].toString())
            logger?.logEvent("AdClick", params)
        } catch (e: Throwable) {
            ExceptionReporter.reportException(e)
        }
    }

    override fun onRegistration(eventParams: Map<EventKey, Any?>) {
        try {
            var params = Bundle()
            params.putString("fb_registration_method", eventParams[EventKey.UserMethod].toString())
            params.putString("uid", eventParams[EventKey.UserId].toString())
            params.putString("regtime", eventParams[EventKey.UserRegTime].toString())
            logger?.logEvent("fb_mobile_complete_registration", params)
        } catch (e: Throwable) {
            ExceptionReporter.reportException(e)
        }
    }

    override fun onLogin(eventParams: Map<EventKey, Any?>) {
        try {
            var params = Bundle()
            params.putString("fb_registration_method", eventParams[EventKey.UserMethod].toString())
            params.putString("uid", eventParams[EventKey.UserId].toString())
            logger?.logEvent("login", params)
        } catch (e: Throwable) {
            ExceptionReporter.reportException(e)
        }
    }

    companion object {
        val instance: FacebookTracker = FacebookTracker()
    }
}
