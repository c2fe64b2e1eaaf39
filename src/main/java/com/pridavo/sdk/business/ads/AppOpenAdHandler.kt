/*
 * Handles app-open ad shows for the event bus and lets a stop event answer a pending show and
 * cancel it. onShow records the caller's callback and sets state 1; onStop answers that callback
 * with code 0 and moves to state 2. tryShowAd then either logs open_stop while stopped, or answers
 * the caller with success at once and sends later ad answers only to the log. These three share
 * state and callback and rely on onShow running first.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.ConfigLoader
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ad1.max.MaxAppOpen
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandlerBase
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventListener
import com.pridavo.sdk.common.event.EventProvider
import com.pridavo.sdk.common.event.EventReceiver
import com.pridavo.sdk.common.event.QueuedEventHandler
import com.pridavo.sdk.common.logger.Logger2

class AppOpenAdHandler :
    FullScreenAdModule(
        AdCodes.KIND_APP_OPEN, EventType.AdAppOpenPreload.ordinal,
        EventType.AdAppOpenShow.ordinal
    ), EventProvider {
    override fun attach(queue: EventBus) {}

    override val platforms: List<AdLoader>
        get() = listOf(MaxAppOpen.instance)

    /**
     * Preload is queued and also bound to the Init event; show and stop are plain receivers.
     */
    override fun handlers(): List<EventHandlerBase<*, *>> {
        return listOf(
            QueuedEventHandler<Any?>(EventType.AdAppOpenPreload.ordinal, this::callPreload)
                .on(EventType.Init.ordinal),
            EventReceiver(EventType.AdAppOpenShow.ordinal, this::onShow),
            EventReceiver(EventType.AdAppOpenStop.ordinal, this::onStop)
        )
    }

    override fun observers(): List<EventListener<*>> {
        return emptyList<EventListener<*>>()
    }

    fun onStop(code: Int, data: Any?, context: EventHandlerContext?) {
        // Only a pending show is stopped; in states 0 and 2 a stop does nothing.
        if (state == 1) {
            callback!!.invoke(0, ConfigLoader.resolveText(ResultCode.AdAppOpenStop), "")
            state = 2
            callback = null
        }
    }

    override fun onShow(code: Int, options: AdCallbackHolder, context: EventHandlerContext) {
        state = 1
        val answer = options.callBack
        callback = answer
        // An answer given outside tryShowAd (load failure, no ad, screen mode) also ends the
        // pending show, so a later stop does not answer the caller again; after a stop it is
        // dropped.
        options.callBack = { ret, msg, data ->
            if (callback === answer) {
                state = 0
                callback = null
                answer(ret, msg, data)
            }
        }
        super.onShow(code, options, context)
    }

    override fun tryShowAd(ad: AdUnit, options: AdCallbackHolder): Boolean {
        // Reached when a stop came between onShow and this call; returns true without answering,
        // and state stays 2 until the next show.
        if (state == 2) {
            AdEventReporter.logEvent("open_stop", ad, MaxAppOpen.instance.name, MaxAppOpen.instance.placement, mutableMapOf());
            return true;
        }
        // Replaced before answering, so the ad flow's own answer goes only to the log and not to
        // the caller.
        options.callBack = { _, _, _ ->
            logger.log {"interceptOnShowPreload AppOpenAd fake callback"}
        }
        callback?.invoke(1, ConfigLoader.resolveText(ResultCode.Success), "")
        state = 0
        callback = null
        return false
    }

    // 0: idle, 1: show requested, 2: stopped before the ad was shown
    var state = 0
    var callback: ((Int, String, String?) -> Unit)? = null
}
