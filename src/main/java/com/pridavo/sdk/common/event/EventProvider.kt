package com.pridavo.sdk.common.event

interface EventProvider {
    /**
     * By default no listeners are supplied, and attach does nothing unless overridden.
     */
    fun shouldReport(): List<EventListener<*>> = listOf()
    fun isEnabled(): List<EventHandlerBase<*,*>>
    fun attach(queue: EventBus) {}
}
