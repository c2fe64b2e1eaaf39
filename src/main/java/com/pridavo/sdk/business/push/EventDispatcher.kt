/*
 * Passes each event's map to every listener from getTrackers(), choosing the callback by event
 * type; any other event type is ignored.
 */
package com.pridavo.sdk.business.push

object EventDispatcher {
    private val listeners = getTrackers()

    fun dispatch(event: EventType, map: Map<EventKey, Any?>) {
        when (event) {
            EventType.Reg -> listeners.forEach { it.onRegistration(map) }
            EventType.Login -> listeners.forEach { it.onLogin(map) }
            EventType.AdRevenue -> listeners.forEach { it.onAdImpression(map) }
            EventType.AdClick -> listeners.forEach { it.onAdClick(map) }
            else -> Unit
        }
    }
}
