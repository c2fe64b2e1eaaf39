/*
 * Wraps an event id and its input data with an optional typed callback. createForwarder adapts a
 * CallbackMessage to that callback, turning the message code into text and casting the payload to
 * R.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.ExceptionReporter
import io.github.aakira.napier.Napier

open class EventData<T, R>constructor(
    val eventId: Int,
    val data:T,
    val callback: ((returnValue:Int, messageId:String,result:R)->Unit)? = null
) {

    fun createForwarder():(CallbackMessage)->Unit{
        return {
            callback?.invoke(it.returnValue, ExceptionReporter.instance.resolveMessage(it.messageCode),it.payload as R)
        }
    }

    override fun toString(): String {
        return "${EventData::class.simpleName}=event-${ExceptionReporter.instance.resolveName(eventId)}"
    }


    /**
     * Unlike the forwarder, this passes null as the result and catches any callback failure,
     * logging and reporting it instead of throwing.
     */
    fun dispatch(message: CallbackMessage) {
        try {
            callback?.invoke(message.returnValue, ExceptionReporter.instance.resolveMessage(message.messageCode),null as R)
        } catch (error:Throwable){
            Napier.e(tag = EventData::class.simpleName){"doCallback exception,$message"}
            ExceptionReporter.instance.reportException(error, false)
        }

    }
}
