/*
 * Sets up the shared full-screen ad flow for rewarded video with its own preload and show event
 * ids. handlers() registers a queued preload handler linked to the Init event and a receiver for
 * show requests.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandlerBase
import com.pridavo.sdk.common.event.EventListener
import com.pridavo.sdk.common.event.EventProvider
import com.pridavo.sdk.common.event.EventReceiver
import com.pridavo.sdk.common.event.QueuedEventHandler

class RewardVideoAdModule : FullScreenAdModule(AdCodes.KIND_REWARDED_VIDEO, EventType.AdRewardPreload.ordinal, EventType.AdRewardShow.ordinal),
    EventProvider {



    /**
     * This is empty, so the module is wired into the bus only through handlers().
     */
    override fun attach(queue: EventBus) {

    }

    override fun observers(): List<EventListener<*>> {
        return listOf()
    }
    override fun handlers(): List<EventHandlerBase<*, *>> {
        return listOf(
            QueuedEventHandler(EventType.AdRewardPreload.ordinal, this::callPreload)
                .on(EventType.Init.ordinal),
            EventReceiver(EventType.AdRewardShow.ordinal, this::onShow)
        )
    }

    override val platforms: List<AdLoader>
        get() {
            // Computed again on each access, and providers without a secondaryLoader are dropped.
            return AdProviders.adProviders.mapNotNull { it.secondaryLoader }
        }
}
