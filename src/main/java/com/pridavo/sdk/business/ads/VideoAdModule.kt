/*
 * Sets up a FullScreenAdModule with the interstitial kind code and the AdInterPreload and
 * AdInterShow event ordinals, and uses each provider's primaryLoader as a platform. It registers
 * no listeners and does nothing on attach, so its only wiring is the two event handlers.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandlerBase
import com.pridavo.sdk.common.event.EventListener
import com.pridavo.sdk.common.event.EventProvider
import com.pridavo.sdk.common.event.EventReceiver
import com.pridavo.sdk.common.event.QueuedEventHandler

class VideoAdModule : FullScreenAdModule(
    AdCodes.KIND_INTERSTITIAL, EventType.AdInterPreload.ordinal, EventType.AdInterShow.ordinal
),
    EventProvider {
    /**
     * Recomputed on every read, so changes to AdProviders show up right away; providers whose
     * primaryLoader is null are skipped.
     */
    override val platforms: List<AdLoader>
        get() {
            return AdProviders.adProviders.mapNotNull { it.primaryLoader }
        }

    override fun attach(queue: EventBus) {

    }

    override fun observers(): List<EventListener<*>> = emptyList()

    /**
     * The preload handler is queued and tied through on() to the Init event ordinal, while
     * AdInterShow goes directly to onShow.
     */
    override fun handlers(): List<EventHandlerBase<*, *>> {
        return listOf(
            QueuedEventHandler(EventType.AdInterPreload.ordinal, this::callPreload).on(
                EventType.Init.ordinal
            ),
            EventReceiver(EventType.AdInterShow.ordinal, this::onShow)
        )
    }
}
