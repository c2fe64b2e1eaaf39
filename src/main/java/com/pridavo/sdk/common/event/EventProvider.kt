/*
 * Supplies listeners and handlers to register, with an optional hook that receives the EventBus.
 */
package com.pridavo.sdk.common.event

interface EventProvider {
    fun observers(): List<EventListener<*>> = listOf()
    fun handlers(): List<EventHandlerBase<*,*>>
    fun attach(queue: EventBus) {}
}
