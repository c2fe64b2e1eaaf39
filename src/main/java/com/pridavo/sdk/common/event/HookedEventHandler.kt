/*
 * Queued handler that calls hook(true) before each request runs and hook(false) once its callback
 * message is processed; the flag keeps hook(false) from firing without a matching hook(true).
 */
package com.pridavo.sdk.common.event

class HookedEventHandler<T> constructor(
    handlerId: Int,
    func: (Int,T, EventHandlerContext) -> Unit,
    private val hook: (Boolean)->Unit
) : QueuedEventHandler<T>(handlerId,func) {

    private var hookActive:Boolean = false

    override fun handle(data: EventData<*, *>, ctx: EventHandlerContext) {
        hook(true)
        hookActive = true;
        super.handle(data, ctx)
    }

    override fun process(
        message: CallbackMessage,
        eventQueue: EventBus
    ): EventData<*, *>? {
        val ret = super.process(message,eventQueue)
        if(hookActive) {
            hookActive = false
            hook(false)
        }
        return ret;
    }
}
