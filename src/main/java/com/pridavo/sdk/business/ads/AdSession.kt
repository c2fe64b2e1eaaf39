/*
 * Records the lifecycle of one full-screen ad display and settles the caller's pending callback in
 * showingAds. Platform callbacks enter through onShow, onShowError, rewardAsync and closeAsync,
 * and each switches to the main thread before it changes session state or the shared map. onShow
 * and onReward mark the entry as showing, which stops the 180-second timeout. Whichever of close,
 * show failure or timeout removes the entry first delivers the result, and later ones find nothing
 * to call.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.ConfigLoader
import com.pridavo.sdk.business.CounterStore
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.logger.Logger2
import com.pridavo.sdk.common.util.DigestUtils
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Tracks one show of one ad unit. The entry in showingAds under ad.id holds the caller's
 * callback; close, show failure and timeout each remove it first.
 */
class AdSession(private val logger: Logger2,
                private val showingAds: MutableMap<String, FullScreenAdModule.ShowingAdState>,
                private val platform: AdLoader,
                val ad: AdUnit,
                val pname: String,
                ) {
     /**
      * This stays null until onShow's main-thread task runs, so a close that comes before it
      * reports null runion and rcode.
      */
     private var loadedPad: AdPlatformAdapter? = null
     /**
      * onClose subtracts this from System.currentTimeMillis() to fill the spent field.
      */
     private val startTime = DigestUtils.now()

    /**
     * Only onReward sets this, and onClose reads it both for the got field and to pick success or
     * failure on a rewarded ad.
     */
    private var rewarded = false

    /**
     * The play event is logged before the callback is resolved, so it is sent even when a failure
     * or timeout has already removed the entry.
     */
    fun onClose() {
        logger.d(){ "onClose-${platform}"}
        AdEventReporter.logEvent("play", ad, platform.name, platform.placement, mutableMapOf(
            "pname" to pname, "runion" to (loadedPad?.id), "rcode" to (loadedPad?.sessionId),
            "spent" to (System.currentTimeMillis() - startTime).toString(), "got" to if (rewarded) "1" else "0"
        ))
        showingAds.remove(ad.id)?.callback?.let {
            // Type "6" is the rewarded type used by RewardVideoAdModule. It succeeds only if onReward
            // ran before close; other types always succeed on close.
            if(ad.adType == AdCodes.KIND_REWARDED_VIDEO){
                if(rewarded){
                    it(1,ConfigLoader.resolveText(ResultCode.Success),"")
                    // The rewarded counter grows only on a rewarded success, never on a rewarded
                    // failure or on other types.
                    CounterStore.instance.incrementRewarded()
                }else{
                    it(0,ConfigLoader.resolveText(ResultCode.AdRewardFail),"")
                }
            }else{
                it(1,ConfigLoader.resolveText(ResultCode.Success),"")
            }

        }
    }

    /**
     * The flag is set even if the entry is already gone, and marking the entry as showing keeps
     * the timeout from failing it.
     */
    internal fun onReward() {
        logger.d(){ "onReward-${platform}"}
        rewarded = true
        if (showingAds.containsKey(ad.id)) {
            showingAds[ad.id]?.showing = true
        }
    }

    /**
     * If close or timeout has already removed the entry, this does nothing.
     */
    fun onShowFail() {
        showingAds.remove(ad.id)?.callback?.let {
            it(0,ConfigLoader.resolveText(ResultCode.AdFail),"")
        }

    }

    fun reportPad(pad: AdPlatformAdapter) {
        AdEventReporter.reportRevenue(ad, pad, pname)
    }


    /**
     * The event is logged at once, but loadedPad and the showing flag change on the main thread,
     * the same thread where the timeout check runs.
     */
    internal fun onShow(pad: AdPlatformAdapter) {
        logger.d(){ "onShow,${platform}"}
        AdEventReporter.logEvent("view", ad, platform.name, platform.placement, mutableMapOf(
            "pname" to pname,
            "runion" to pad.id,
            "rcode" to pad.sessionId,
        ))
        ThreadDispatcher.runOnMain {
            setLoadedPad(pad)
        }
    }


    internal fun onShowError(error: Throwable) {
        logger.d(){ "onShowFail,${platform},error=${error.message}"}
        AdEventReporter.logEvent(
            "error", ad, platform.name, platform.placement,
            mutableMapOf(
                "msg" to ("show fail," + error.message),
                "event" to "view"
            )
        )
        // The failure callback is posted to the main thread, like the other callback paths.
        ThreadDispatcher.runOnMain(::onShowFail)
    }

    fun setLoadedPad(pad: AdPlatformAdapter) {
        loadedPad = pad
        if (showingAds.containsKey(ad.id)) {
            showingAds[ad.id]?.showing = true
        }
    }

    // Fails the pending callback if the ad has not started showing within 180 seconds.
    fun startTimeout() {
        // The check runs once. A missing entry gives null, which is not false, so a session that
        // is already settled is left alone.
        ThreadDispatcher.postDelayedOnMain(180.0.toDuration(DurationUnit.SECONDS)) {
            if (showingAds[ad.id]?.showing == false) {
                AdEventReporter.logEvent(
                    "error", ad, platform.name, platform.placement,
                    mutableMapOf(
                        "msg" to ("show timeout,180")
                    )
                )
                showingAds.remove(ad.id)?.callback?.let {
                    it(0,ConfigLoader.resolveText(ResultCode.Timeout),"")
                }
            }
        }
    }

    fun reportClick(pad: AdPlatformAdapter) {
        AdEventReporter.reportClick(ad, pad, pname)
    }

    /**
     * This lets a platform signal the reward from any thread.
     */
    fun rewardAsync() {
        ThreadDispatcher.runOnMain {
            onReward()
        }
    }

    fun closeAsync() {
        ThreadDispatcher.runOnMain {
            onClose()
        }
    }
}
