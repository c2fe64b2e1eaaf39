package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.event.EventHandlerBase
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventProvider
import com.pridavo.sdk.common.event.EventReceiver
import io.github.aakira.napier.Napier

/**
 * Banner ads: the container shown over the game and one BannerManager per position. A single
 * banner fills CENTER; with the double-banner switch (ServerConfig.sdkReady) on a large screen,
 * LEFT and RIGHT each get their own banner. All three events wait for Init.
 */
class AdPlacement : EventProvider {

    companion object {
        /**
         * The banner descriptor (type "4") every banner report goes out with.
         */
        val adType: AdDescriptor by lazy(AdPlacementProvider)

        /**
         * The pname of the latest show request, reported with banner revenue.
         */
        @Volatile
        var name: String = ""
    }

    enum class AdPosition {
        CENTER, LEFT, RIGHT, INTER
    }

    /**
     * bottom places the banner at the bottom of the screen, otherwise at the top.
     */
    class BannerShowRequest(val pname: String, val bottom: Boolean)

    private val managers = mutableListOf<BannerManager>()

    override fun handlers(): List<EventHandlerBase<*, *>> {
        return listOf(
            EventReceiver(EventType.AdBannerInit.ordinal, this::onInit).on(EventType.Init.ordinal),
            EventReceiver(EventType.AdBannerShow.ordinal, this::onShow).on(EventType.Init.ordinal),
            EventReceiver(EventType.AdBannerHide.ordinal, this::onHide).on(EventType.Init.ordinal)
        )
    }

    /**
     * Builds the containers and managers once, then starts loading every banner source.
     */
    fun onInit(code: Int, data: Any?, context: EventHandlerContext) {
        if (managers.isEmpty()) {
            val container = AdDisplayManager.bannerContainer
            val double = ServerConfig.sdkReady.value && container.isLargeScreen
            Napier.d { "AdPlacement init,double=$double" }
            container.create(double)
            val positions = if (double) listOf(AdPosition.LEFT, AdPosition.RIGHT) else listOf(AdPosition.CENTER)
            positions.mapTo(managers) { BannerManager(it) }
        }
        managers.forEach { it.refreshAll() }
    }

    /**
     * A show before any init sets the banner up first.
     */
    fun onShow(code: Int, request: BannerShowRequest, context: EventHandlerContext) {
        if (managers.isEmpty()) {
            onInit(code, null, context)
        }
        name = request.pname
        Napier.d { "AdPlacement show,pname=${request.pname},bottom=${request.bottom}" }
        AdDisplayManager.bannerContainer.show(request.bottom)
        managers.forEach { it.show(true) }
    }

    /**
     * Hiding stops the refresh cycle too: BannerManager.show returns early while the container is
     * not visible.
     */
    fun onHide(code: Int, data: Any?, context: EventHandlerContext) {
        Napier.d { "AdPlacement hide" }
        AdDisplayManager.bannerContainer.hide()
    }
}
