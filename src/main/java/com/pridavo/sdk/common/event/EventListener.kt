/*
 * Wraps a handler function with a set of event ids added through on(). Invoking it casts the data
 * to T and runs the handler, logging and reporting any exception instead of propagating it.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.logger.Logger2

open class EventListener<T> constructor(
    val handler: (Int, T, EventHandlerContext) -> Unit
) {
    var events: MutableSet<Int> = LinkedHashSet<Int>()

    companion object {
        private val logger = Logger2(EventListener::class)
    }
    fun getEventSet():MutableSet<Int>{
        return events
    }

    fun on(vararg event:Int): EventListener<T> {
        event.forEach { this.events.add(it) }
        return this
    }

    open operator fun invoke(eventId:Int,data:Any?,ctx:EventHandlerContext){
        try {
            // The cast is unchecked, so a type mismatch surfaces inside the handler and is caught
            // below.
            handler(eventId,data as T,ctx)
        }catch (error:Throwable){
            logger.error(error){"handle exception,event=${ExceptionReporter.instance.resolveName(eventId)}"}
            ExceptionReporter.instance.reportException(error, false)
        }
    }
}
