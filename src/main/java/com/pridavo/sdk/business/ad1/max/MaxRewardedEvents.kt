/*
 * Extends MaxAppOpenListener with the rewarded callbacks: a granted reward goes to the session
 * currently held in showSession, or is dropped when none is held, and the deprecated video start
 * and end events are ignored.
 */
package com.pridavo.sdk.business.ad1.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.pridavo.sdk.business.ads.AdLoader

class MaxRewardedEvents(handler: AdLoader, isReady: () -> Boolean) :
    MaxAppOpenListener(handler, isReady),
    MaxRewardedAdListener {

    override fun onUserRewarded(ad: MaxAd, p1: MaxReward) {
        // Rewarded ad was displayed and user should receive the reward
        showSession().value?.rewardAsync()
    }

    @Deprecated("Deprecated in Java")
    override fun onRewardedVideoStarted(ad: MaxAd) {
    }

    @Deprecated("Deprecated in Java")
    override fun onRewardedVideoCompleted(ad: MaxAd) {
    }

}
