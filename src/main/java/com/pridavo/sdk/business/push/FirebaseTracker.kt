/*
 * Singleton listener that maps impressions, logins and sign-ups onto Firebase Analytics events,
 * and ignores clicks. initAnalytics must run while a current activity exists. Until then analytics
 * is null and events are dropped without error. Each handler catches any Throwable and reports it,
 * and runSafely gives other code the same guarded access to the analytics instance.
 */
package com.pridavo.sdk.business.push

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.pridavo.sdk.business.ad1.admob.AdmobConfig
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ExceptionReporter

class FirebaseTracker : EventListener {

    @Volatile
    private var analytics: FirebaseAnalytics? = null

    override fun onAdImpression(eventParams: Map<EventKey, Any?>) {

        try {
            val platform = eventParams[EventKey.AdPlatform].toString()
            // Impressions from the platform named by AdmobConfig.PLATFORM_NAME are skipped
            // entirely, so only other platforms reach Firebase here.
            if (platform == AdmobConfig.PLATFORM_NAME) {
                return
            }
            var params = Bundle()
            params.putString("ad_platform", platform)
            params.putString("ad_source", eventParams[EventKey.AdSource].toString())
            params.putString("ad_format", eventParams[EventKey.AdFormat].toString())
            params.putString("ad_unit_name", eventParams[EventKey.AdUnitName].toString())
            // A non-Double Value makes this cast throw; the exception is reported and the
            // impression is not logged. Missing string keys become "null" through toString
            // instead.
            params.putDouble("value", eventParams[EventKey.Value] as Double)
            params.putString("currency", eventParams[EventKey.Currency].toString())
            params.putString("precision", eventParams[EventKey.AdPrecision].toString())
            analytics?.logEvent("ad_impression", params)
        } catch (e: Throwable) {
            ExceptionReporter.reportException(e)
        }


    }

    override fun onAdClick(eventParams: Map<EventKey, Any?>) {

    }

    override fun onLogin(eventParams: Map<EventKey, Any?>) {

        try {
            var params = Bundle()
            params.putString("method", eventParams[EventKey.UserMethod].toString())
            params.putString("uid", eventParams[EventKey.UserId].toString())
            analytics?.logEvent("login", params)
        } catch (e: Throwable) {
            ExceptionReporter.reportException(e)
        }
    }

    override fun onRegistration(eventParams: Map<EventKey, Any?>) {

        try {
            var params = Bundle()
            params.putString("method", eventParams[EventKey.UserMethod].toString())
            params.putString("uid", eventParams[EventKey.UserId].toString())
            params.putString("regtime", eventParams[EventKey.UserRegTime].toString())
            analytics?.logEvent("sign_up", params)
        } catch (e: Throwable) {
            ExceptionReporter.reportException(e)
        }
    }

    fun initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(AppContext.currentActivity!!)

    }

    /**
     * Returns true only when fn runs to completion. If analytics is still null the !! throws, and
     * that or any exception from fn is reported and gives false.
     */
    fun runSafely(fn: (FirebaseAnalytics) -> Unit): Boolean {
        try {
            fn(analytics!!)
            return true
        } catch (e: Throwable) {
            ExceptionReporter.reportException(e)
        }
        return false
    }

    companion object {
        val instance: FirebaseTracker = FirebaseTracker()
    }


}
