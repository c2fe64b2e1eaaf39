/*
 * Gives handlers and listeners access to the EventBus they run on.
 */
package com.pridavo.sdk.common.event

data class EventHandlerContext constructor(
    val eventQueue: EventBus
){

}
