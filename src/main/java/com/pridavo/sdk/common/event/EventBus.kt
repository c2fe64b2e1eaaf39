/*
 * Routes integer-keyed events. send delivers data to the receivers, queued handlers and observers
 * kept per ID in buckets. postMessage hands a request to the QueuedEventHandler registered under
 * its ID, and handleCallback feeds that handler's reply back. Sending an ID in 0..9999 marks it
 * active, and handlers whose matches(activeEvents) check fails get work queued for later sends to
 * drain. Calls made before registerManagers are buffered and replayed.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.logger.Logger2
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * 事件总线核心，管理事件ID空间、事件注册和分发
 *
 * 事件ID空间：
 * - 0~9999: 可注册的事件，发送后记录为已激活
 * - 10000起: addReceiver 动态分配的事件ID
 * - INVALID_ID=-1: 无效值
 */
class EventBus {

    /**
     * checkEventId accepts only 0..9999, and addReceiver hands out IDs from 10000 upward, so the
     * two ranges stay apart.
     */
    companion object {

        const val MIN_EVENT_ID = 0
        const val MAX_EVENT_ID = 9999

        const val RESET_ID = -9999
        const val INVALID_ID = -1

        private val LOG = Logger2(EventBus::class)
    }

    /**
     * Holds one QueuedEventHandler per handlerId; a later addHandler with the same ID replaces the
     * earlier one.
     */
    private val handlers: MutableMap<Int, QueuedEventHandler<*>> = LinkedHashMap()
    private val buckets: MutableMap<Int, EventBucket> = LinkedHashMap()
    /**
     * Holds IDs in 0..9999 that were sent and not since removed by clearEvents; every matches
     * check reads this set.
     */
    private val activeEvents: MutableSet<Int> = LinkedHashSet()
    private var nextId: Int = 10000

    private var started = false
    /**
     * Buffer postMessage and send calls made before start; set to null once replayed.
     */
    private var pendingMessages: MutableList<EventData<*, *>>? = mutableListOf()
    private var pendingSends: MutableList<Pair<Int, Any?>>? = mutableListOf()

    internal class EventBucket {
        companion object {
            fun create(): EventBucket = EventBucket()
        }

        val receivers: MutableList<EventReceiver<*>> by lazy { mutableListOf() }
        val handlers: MutableList<EventHandlerBase<*, *>> by lazy { mutableListOf() }
        val observers: MutableList<EventListener<*>> by lazy { mutableListOf() }
    }

    /**
     * Detaches itself through the context before running the callback, so waitForEvent's fn runs
     * once.
     */
    internal class OneShotObserver(fn: (Int, Any?, EventHandlerContext) -> Unit) : EventListener<Any>(fn) {


        override fun invoke(eventId: Int, data: Any?, context: EventHandlerContext) {
            context.eventQueue.removeObserver(this)
            super.invoke(eventId, data, context)
        }
    }

    /**
     * Marks the bus started only after all managers are registered, then replays buffered messages
     * before buffered sends, each in arrival order; later calls find the buffers null and replay
     * nothing.
     */
    fun registerManagers(vararg managers: EventProvider) {
        for (manager in managers) {
            registerManager(manager)
        }
        started = true

        pendingMessages.orEmpty().forEach { message ->
            postMessage(message)
        }
        pendingMessages = null;

        pendingSends.orEmpty().forEach {
            send(it.first, it.second)
        }
        pendingSends = null;


    }

    fun removeBucket(eventId: Int) {
        buckets.remove(eventId)
    }

    fun hasBucket(eventId: Int): Boolean {
        return buckets.containsKey(eventId)
    }

    /**
     * attach runs last, so the manager's handlers and observers are already in place when it gets
     * the bus.
     */
    fun registerManager(manager: EventProvider) {
        for (handler in manager.handlers()) {
            addHandler(manager::class.simpleName, handler)
        }

        val observers = manager.observers()
        if (observers.isNotEmpty()) {
            addObservers(*observers.toTypedArray())
        }

        manager.attach(this)
    }

    /**
     * handlerId is checked before anything is stored, but an out-of-range entry in events throws
     * after earlier entries were added. Each ID in events gets the handler in its bucket's
     * handlers list, so sending that ID can drain its backlog.
     */
    fun addHandler(name: String?, handler: EventHandlerBase<*, *>) {
        checkEventId(handler.handlerId)
        handler.name = name

        if (handler is QueuedEventHandler<*>) {
            handlers[handler.handlerId] = handler
        } else if (handler is EventReceiver<*>) {
            buckets.getOrPut(handler.handlerId) {
                EventBucket.create()
            }.receivers.add(handler)
        }

        handler.events?.forEach {
            checkEventId(it)
            buckets.getOrPut(it) {
                EventBucket.create()
            }.handlers.add(handler)

        }
    }

    fun addObservers(vararg observers: EventListener<*>) {
        for (observer in observers) {
            observer.events.forEach {
                checkEventId(it)
                buckets.getOrPut(it) {
                    EventBucket.create()
                }.observers.add(observer)
            }
        }
    }

    /**
     * Matches by identity, so an equal but distinct observer stays registered.
     */
    fun removeObserver(observer: EventListener<*>) {
        for (event in observer.events) {
            buckets[event]?.let { bucket ->
                val matching = bucket.observers.filter { it === observer }
                if (matching.isNotEmpty()) {
                    bucket.observers.removeAll(matching)
                }
            }
        }
    }

    fun runAsync(fn: () -> Unit) {
        ThreadDispatcher.postToMain(fn)

    }

    fun isEventActive(eventId: Int): Boolean {
        return activeEvents.contains(eventId)
    }

    /**
     * Example: waitForEvent(5, 3, fn) with 5 inactive calls fn(true) only if 5 is sent within 3
     * seconds; after that the observer is removed and fn is never called with false.
     */
    fun waitForEvent(eventId: Int, timeout: Int, fn: (Boolean) -> Unit) {
        if (isEventActive(eventId)) {
            fn(true)
            return
        }
        val observer: OneShotObserver = OneShotObserver { _, _, _ -> fn(true) }.apply {
            on(eventId)
        }

        addObservers(observer)
        if (timeout > 0) {
            ThreadDispatcher.postDelayedOnMain(timeout.toDuration(DurationUnit.SECONDS)) { removeObserver(observer) }
        }
    }

    fun <T> addReceiver(func: (Int, T, EventHandlerContext) -> Unit): Int {
        return addReceiver(1, func)
    }

    /**
     * send never marks these IDs active, because they lie above 9999.
     */
    fun <T> addReceiver(times: Int, func: (Int, T, EventHandlerContext) -> Unit): Int {
        // nextId reaches RESET_ID only after passing Int.MAX_VALUE wraps it negative; restarting
        // keeps it away from INVALID_ID and 0..9999.
        if (nextId == RESET_ID) {
            nextId = 10000;
        }

        val eventId = nextId++

        val observer = OneTimeListener(eventId, func, times)
        buckets.getOrPut(eventId) {
            EventBucket.create()
        }.observers.add(observer)

        return eventId;
    }

    fun clearEvents(vararg events: Int) {
        for (eventId in events) {
            activeEvents.remove(eventId)
        }
    }

    /**
     * With no handler, the error is reported and the message is answered with return value 0 and
     * code INVALID_ID. A busy handler, or one failing matches(activeEvents), gets the message
     * queued instead of handled.
     */
    fun postMessage(message: EventData<*, *>) {
        if (!started) {
            pendingMessages?.add(message)
            return
        }

        val caller = handlers[message.eventId]
        if (caller == null) {
            LOG.error(tag = "privateCall") {
                "caller not found,$message"
            }
            ExceptionReporter.instance.reportException(SdkException("EventQueue=caller_not_found", message.toString()), false)
            message.dispatch(CallbackMessage(message.eventId, 0, INVALID_ID))
            return;
        }
        if (caller.isRunning) {
            LOG.debug(tag = "privateCall") {
                "caller is calling,${caller.name},$message"
            }
            caller.enqueue(message)
        } else if (caller.matches(activeEvents)) {
            caller.handle(message, EventHandlerContext(this))
        } else {
            LOG.warn(tag = "privateCall") {
                "caller watch events not ready,${caller.name},$message"
            }
            caller.enqueue(message);
        }
    }

    /**
     * The return value is sent under the handler's ID first, so observers see it and the ID
     * becomes active before process runs. Unlike postMessage, a missing handler is only reported.
     */
    fun handleCallback(message: CallbackMessage) {
        val caller = handlers[message.eventId]
        if (caller == null) {
            LOG.error(tag = "privateCallback") {
                "caller not found,$message"
            }
            ExceptionReporter.instance.reportException(SdkException("EventQueue=caller_not_found", message.toString()), false)
            return;
        }
        send(message.eventId, message.returnValue)
        val newMessage = caller.process(message, this)
        if (newMessage != null) {
            if (caller.matches(activeEvents)) {
                caller.handle(newMessage, EventHandlerContext(this))
            } else {
                caller.enqueue(newMessage)
            }
        }
    }


    /**
     * Reports, then throws: 10000 and -1 fail, while 0 and 9999 pass.
     */
    fun checkEventId(event: Int) {
        if (event < MIN_EVENT_ID || event > MAX_EVENT_ID) {
            RuntimeException("event($event)必须在[$MIN_EVENT_ID,$MAX_EVENT_ID]范围内").apply {
                ExceptionReporter.instance.reportException(this)
            }.let {
                throw it
            }
        }
    }

    /**
     * An ID with no bucket is still marked active. Receivers failing matches get the pair queued,
     * handlers drain only when they have a backlog and match, and every observer is invoked.
     */
    fun send(eventId: Int, data: Any?) {
        if (!started) {
            pendingSends?.add(Pair(eventId, data))
            return
        }

        if (eventId >= MIN_EVENT_ID && eventId < 10000) {
            activeEvents.add(eventId)
        }

        val bucket = buckets[eventId] ?: return
        val eventData = Pair(eventId, data)
        bucket.receivers.forEach { receiver ->
            if (receiver.matches(activeEvents)) {
                receiver.dispatchPair(eventData, EventHandlerContext(this))
            } else {
                LOG.warn(tag = "privateSend") { "receiver watch events not ready,${receiver.name},${ExceptionReporter.instance.resolveName(eventId)}" }
                receiver.enqueue(eventData)
            }
        }

        bucket.handlers.forEach { handler ->
            if (handler.hasPending() && handler.matches(activeEvents)) {
                handler.drainQueue(EventHandlerContext(this))
            }
        }

        // 一次性观察者会在回调中把自己移除，因此遍历副本
        bucket.observers.toList().forEach { observer ->
            observer.invoke(eventId, data, EventHandlerContext(this))
        }
    }
}
