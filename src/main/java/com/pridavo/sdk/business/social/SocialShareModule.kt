/*
 * Registers one queued bus handler for the SocialShare event. It turns the share type into a
 * Messenger flag and hands the options to one FacebookSharer that the module keeps. Each outcome
 * goes back to the event through sendCallback.
 */
package com.pridavo.sdk.business.social

import com.pridavo.sdk.Stardust_SocialShareOptions
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.fb.FacebookSharer
import com.pridavo.sdk.common.event.EventHandlerBase
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventProvider
import com.pridavo.sdk.common.event.QueuedEventHandler
import com.pridavo.sdk.common.event.sendCallback
import com.pridavo.sdk.common.logger.Logger2

/**
 * Shares a link or a photo through Facebook (type "fb"/"facebook") or Messenger (type "messenger").
 * One share runs at a time; the next waits until the dialog has answered.
 */
class SocialShareModule : EventProvider {
    companion object {
        private val logger = Logger2(SocialShareModule::class)
    }

    private val sharer = FacebookSharer()

    override fun handlers(): List<EventHandlerBase<*, *>> {
        return listOf(
            QueuedEventHandler(EventType.SocialShare.ordinal, this::callShare)
        )
    }

    private fun callShare(eventId: Int, data: Stardust_SocialShareOptions, context: EventHandlerContext) {
        // The type is lowercased first, so "FB" and "Messenger" are accepted. An unknown type is
        // logged and answered with result 0 and Fail, and the sharer is never called.
        val viaMessenger = when (data.type.lowercase()) {
            "fb", "facebook" -> false
            "messenger" -> true
            else -> {
                logger.warn { "callShare unknown type - ${data.type}" }
                sendCallback(eventId, 0, ResultCode.Fail.ordinal)
                return
            }
        }
        // The sharer's result becomes the callback's result as it is. Only 1 maps to Success, and
        // 0 or any other value maps to Fail.
        sharer.share(viaMessenger, data) { result ->
            sendCallback(eventId, result, if (result == 1) ResultCode.Success.ordinal else ResultCode.Fail.ordinal)
        }
    }
}
