/*
 * Delivers send's (eventId, data) pairs to func. A pair held back while the receiver was not ready
 * is replayed right after the next pair it gets, and exceptions from func are logged and reported,
 * not rethrown.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.logger.Logger2

open class EventReceiver<T> : EventHandlerBase<T, Pair<Int, *>> {

    companion object{
        private val LOG = Logger2(EventReceiver::class)
    }

    constructor(eventId: Int, func: (Int, T, EventHandlerContext) -> Unit) : super(eventId, func)

    override fun handle(data: Pair<Int, *>, context: EventHandlerContext) {
        dispatchPair(data, context)
    }

    /**
     * 处理当前事件后，依次补发队列中积压的事件
     */
    open fun dispatchPair(data: Pair<Int, *>, context: EventHandlerContext) {
        // The new pair runs before the backlog: with A and B queued, C arriving runs C, A, B.
        invokeHandler(data, context)
        if (queue.isNotEmpty()) {
            for (event in queue) {
                invokeHandler(event, context)
            }
            queue.clear()
        }
    }

    open fun invokeHandler(data: Pair<Int, *>, context: EventHandlerContext) {
        try {
            // Any exception from func is caught below, so one failing pair doesn't stop the rest
            // of the queue.
            func.invoke(data.first, data.second as T, context)
        } catch (e: Throwable) {
            LOG.error(e) { "doHandle exception,event=${ExceptionReporter.instance.resolveName(data.first)}" }
            ExceptionReporter.instance.reportException(e, false)
        }
    }

    /**
     * removeFirst needs a non-empty queue; EventBus.send calls this only after hasPending().
     */
    override fun drainQueue(context: EventHandlerContext) {
        val data = queue.removeFirst()
        dispatchPair(data, context)
    }


}
