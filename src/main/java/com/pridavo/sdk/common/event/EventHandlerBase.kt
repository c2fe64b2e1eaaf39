/*
 * Base for handlers holding an id, a function, optional event ids added through on(), and a FIFO
 * queue of requests that subclasses run through handle and drainQueue.
 */
package com.pridavo.sdk.common.event

abstract class EventHandlerBase<T1,T2> constructor(
    val handlerId:Int,
    val func: (Int,T1, EventHandlerContext) -> Unit
) {
    var events:MutableSet<Int>? = null
    var name:String? = null;

    fun getEventList():MutableSet<Int>?{
        return events
    }

    /**
     * With no events set this matches anything; otherwise every registered id must be present,
     * e.g. events {1,2} fail against states {1}.
     */
    open fun matches(eventStates: Set<Int>): Boolean {
        return events?.all {eventType->
            eventStates.contains(eventType)
        }?:true
    }

    abstract fun handle(messageOrRequest:T2, ctx: EventHandlerContext)

    val queue = ArrayDeque<T2>();

    fun hasPending():Boolean{
        return queue.isNotEmpty()
    }

    abstract fun drainQueue(ctx:EventHandlerContext)

    fun enqueue(request:T2):Boolean{
        return queue.add(request)
    }

    fun on(vararg event:Int):EventHandlerBase<T1,T2>{
        if(this.events==null){
            this.events = LinkedHashSet()
        }
        event.forEach { this.events!!.add(it) }
        return this
    }
}
