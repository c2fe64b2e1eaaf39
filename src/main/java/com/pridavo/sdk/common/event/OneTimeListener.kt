package com.pridavo.sdk.common.event

class OneTimeListener<T> constructor(
    eventId: Int,
    func: (Int, T, EventHandlerContext) -> Unit,
    remaining: Int
) : EventListener<T>(func) {

    init {
        on(eventId)
    }

    private var remaining = remaining;

    // On the last delivery the listener's bucket is removed and -1 is passed as the event id.
    override operator fun invoke(eventId:Int,data:Any?,ctx: EventHandlerContext) {
        // With remaining 3, the third call removes the bucket. A start of 0 or less counts away
        // from zero.
        val isLast = --remaining == 0
        if (isLast) {
            ctx.eventQueue.removeBucket(eventId)
        }
        super.invoke(if(isLast) -1 else eventId, data, ctx)
    }
}
