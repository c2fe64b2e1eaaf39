package com.pridavo.sdk.business.push

/**
 * An attribution/analytics tracker fed by EventDispatcher. Values may be null (a uid before login).
 */
interface EventListener {
    fun onAdImpression(eventParams: Map<EventKey, Any?>)
    fun onAdClick(eventParams: Map<EventKey, Any?>)
    fun onRegistration(eventParams: Map<EventKey, Any?>)
    fun onLogin(eventParams: Map<EventKey, Any?>)
}
