/*
 * Keeps one ad result per loader and shares each load's outcome with every caller waiting on it.
 * loadWithCallback answers at once when a fresh result is held. Otherwise it queues the callback
 * and calls requestResult, unless a load is already in flight. The outcome is applied on the main
 * thread: the held result and loading flag are updated and queued callbacks run. For retryable
 * loaders, a failure schedules another load after a backoff delay, while a success resets the
 * backoff.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.util.ExponentialBackoff
import io.github.aakira.napier.Napier

abstract class AdLoader {

    private var loading = false

    private var currentResult: AdResult? = null

    open val retryable = true

    open val cacheable = true

    private var pendingCallbacks: MutableList<(name: String, success: Int) -> Unit> = mutableListOf()

    private val retryTimer = ExponentialBackoff()

    abstract val placement: String


    abstract fun requestResult(callback: (result: AdResult?, t: Throwable?) -> Unit)

    abstract fun doLoad(ad: AdUnit, pad: AdResult, listener: AdSession)

    fun reloadAd(ad: AdUnit, pad: AdResult, listener: AdSession) {
        currentResult = null
        doLoad(ad, pad, listener)
    }

    /**
     * A null result counts as neither fresh nor valid, because null == false is false.
     */
    fun hasFreshResult(now: Long) = currentResult?.isStale(now) == false

    fun hasValidResult(now: Long) = currentResult?.isExpired(now) == false

    fun addValidResult(now: Long, result: MutableList<AdResult>) {
        if (hasValidResult(now)) {
            result.add(currentResult!!)
        }
    }

    open val name: String
        get() = SdkConfig.instance.pushProvider

    fun loadWithCallback(now: Long, ad: AdUnit, callback: ((name: String, success: Int) -> Unit)?) {
        // A fresh result answers with success 1 and the callback is never queued.
        if (hasFreshResult(now)) {
            callback?.invoke(name, 1)
            return
        }
        if (callback != null) {
            pendingCallbacks.add(callback)
        }
        // Overlapping calls only queue their callbacks, so they all share one request.
        if (loading) {
            return
        }
        loading = true
        Napier.d { "load start,adType=${ad.adType},$name" }
        // This is read before the request starts, so the reporting check uses the attempt count at
        // that moment: for example, 0 or 20 report and 7 does not.
        val retry = retryTimer.attempts
        requestResult { result, t ->
            if (t != null) {
                Napier.e { "load fail,adType=${ad.adType},$name,$t" }
                // report only every 20th attempt
                if (retry % 20 == 0) {
                    AdEventReporter.logEvent("error", ad, name, placement, mutableMapOf("msg" to "load fail,${t.message}", "event" to "stuff", "attempt" to "${retry}"))
                }
            } else {
                // The success branch assumes the result is non-null whenever no error is given.
                Napier.d { "load success,adType=${ad.adType},$name,ecpm=${result!!.ecpm},network=${result.network}" }
            }
            ThreadDispatcher.runOnMain {
                // The held result is overwritten on failure too, so a failed load can leave it
                // null.
                currentResult = result
                val success = if (t == null) 1 else 0
                loading = false
                if (pendingCallbacks.isNotEmpty()) {
                    for (p in pendingCallbacks) {
                        p.invoke(name, success)
                    }
                    pendingCallbacks = mutableListOf()
                }
                if (retryable) {
                    if (success == 1) {
                        retryTimer.reset()
                    } else {
                        val retryDelay = retryTimer.nextDelay()
                        ThreadDispatcher.postDelayedOnMain(retryDelay) {
                            // The retry passes no callback, so it only refreshes the held result.
                            loadWithCallback(System.currentTimeMillis(), AdUnit(ad.adType, ""), null)
                        }
                    }
                }
            }
        }
    }


    override fun toString(): String {
        return buildString {
            append("name=").append(name)
            append(",union=").append(placement)
        }
    }
}
