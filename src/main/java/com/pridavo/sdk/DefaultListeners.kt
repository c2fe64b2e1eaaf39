/*
 * Builds the fixed set of event providers that mainSDKInit spreads into the event bus after its
 * own modules.
 */
package com.pridavo.sdk

import com.pridavo.sdk.business.data.DataManager
import com.pridavo.sdk.business.lb.LeaderboardModule
import com.pridavo.sdk.business.social.SocialShareModule
import com.pridavo.sdk.common.event.EventProvider

/**
 * Creates the default listeners registered in [mainSDKInit].
 */
fun createListeners(): Array<EventProvider> {
    // Each call creates new module instances.
    return arrayOf(
        SocialShareModule(),
        LeaderboardModule(),
        DataManager()
    )
}
