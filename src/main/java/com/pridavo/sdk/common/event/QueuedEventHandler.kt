/*
 * Runs one request at a time. handle marks the handler running, keeps the request's forwarder and
 * runs func. process then delivers a CallbackMessage to that forwarder, clears the state and
 * returns the next queued request, if any. If func throws, a message with return value 0 and the
 * exception's code, or -1 for other errors, goes to the EventBus.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.logger.Logger2

open class QueuedEventHandler<T> constructor(
    handlerId: Int,
    func: (Int,T, EventHandlerContext) -> Unit
) : EventHandlerBase<T,EventData<*,*>>(handlerId,func) {

    companion object{
        private val logger = Logger2(QueuedEventHandler::class)
    }

    private var callback: ((CallbackMessage) -> Unit)? = null
    private var running = false;
    val isRunning: Boolean
        get() = running



    override fun handle(
        data: EventData<*,*>,
        ctx: EventHandlerContext
    ) {
        running = true
        // Stored before func runs, so it is already set if a CallbackMessage arrives while func is
        // still executing.
        callback = data.createForwarder()
        try {
            func(data.eventId,data.data as T, ctx)
        }catch (error:Throwable){
            logger.error(error){"handle exception,$data"}
            ExceptionReporter.instance.reportException(error, false)
            if(error is EventException){
                ctx.eventQueue.handleCallback(
                    CallbackMessage(
                        data.eventId,0, error.code, null
                    )
                )
            }else{
                ctx.eventQueue.handleCallback(
                    CallbackMessage(
                        data.eventId,0,
                        -1, null
                    )
                )
            }

        }
    }

    /**
     * Starts the oldest queued request only when idle; removeFirst throws NoSuchElementException
     * on an empty queue.
     */
    override fun drainQueue(ctx: EventHandlerContext) {
        if (!running) {
            val request = queue.removeFirst();
            handle(request, ctx);
        }
    }

    /**
     * Passes the running flag as it was before it is cleared, so a message received while a
     * request runs is posted through runAsync.
     */
    open fun process(message: CallbackMessage,eventQueue: EventBus): EventData<*, *>? {
        deliver(callback,running,message,eventQueue)
        running = false
        callback = null
        return if (queue.isNotEmpty()) {
            queue.removeFirst()
        } else {
            null
        }
    }

    // While a request is still running the callback is posted to the queue, otherwise it runs directly.
    fun deliver(callback: ((CallbackMessage) -> Unit)?, asyncDispatch: Boolean, message: CallbackMessage, eventQueue: EventBus) {
        // Without a saved forwarder, for example a second message after process already cleared
        // it, the message is only logged.
        if (callback == null) {
            logger.warn{"no callback,$message"}
            return;
        }else if(asyncDispatch) {
            eventQueue.runAsync {
                try {
                    logger.info{"callback1 - $message"}
                    callback(message)
                } catch (error: Throwable) {
                    logger.error(error) { "callback fail,$message" }
                    ExceptionReporter.instance.reportException(error, false)
                }

            }
        }else{
            try {
                logger.info{"callback2 - $message"}
                callback(message)
            } catch (error: Throwable) {
                logger.error(error) { "callback fail,$message" }
                ExceptionReporter.instance.reportException(error, false)
            }
        }
    }
}
