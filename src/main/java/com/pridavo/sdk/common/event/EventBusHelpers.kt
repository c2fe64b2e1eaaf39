/*
 * Holds the shared eventBus and wrappers that reach it only from ThreadDispatcher's main-thread
 * calls. EventBus itself uses plain maps and lists without locking.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.executor.ThreadDispatcher

val eventBus: EventBus = EventBus()

fun <T,R> postMessageAsync(message:EventData<T,R>){
    ThreadDispatcher.runOnMain {
        eventBus.postMessage(message)
    }
}
fun <T,R> sendMessage(eventId: Int, data: T, fn: (Int, String, R) -> Unit) {
    postMessageAsync(EventData(eventId,data,fn))
}

fun <R> sendMessage(eventId: Int, fn: (Int, String, R) -> Unit) {
    postMessageAsync(UnitEventData(eventId,fn));
}

/**
 * Arguments go into CallbackMessage in the same order.
 */
fun sendCallback(eventId: Int, returnValue: Int, messageCode: Int, payload: Any? = null) {
    ThreadDispatcher.runOnMain {
        eventBus.handleCallback(CallbackMessage(eventId, returnValue, messageCode, payload))
    }
}

/**
 * Despite the flag's name, true goes through runOnMain and false through postToMain.
 */
fun sendAsync(eventId: Int, data: Any? = null, async: Boolean = false) {
    if (async) {
        ThreadDispatcher.runOnMain {
            eventBus.send(eventId, data)
        }
    } else {
        ThreadDispatcher.postToMain {
            eventBus.send(eventId, data)
        }
    }
}

fun clearEventAsync(eventId: Int) {
    ThreadDispatcher.runOnMain {
        eventBus.clearEvents(eventId)
    }
}
