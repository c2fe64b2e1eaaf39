/*
 * Bridges MAX app-open SDK events to the loader's callbacks. Two atomic slots hold the pending
 * load callback and the current show session. Load events take the callback with getAndSet(null),
 * so each request is answered at most once and late duplicates are dropped. The show session stays
 * in place through display, click and revenue events, and is removed only on hide or display
 * failure.
 */
package com.pridavo.sdk.business.ad1.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.AdResult
import com.pridavo.sdk.business.ads.AdSession
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

open class MaxAppOpenListener(private val handler: AdLoader, private val isReady: () -> Boolean) :
    MaxAdListener, MaxAdRevenueListener {
    private val loadCallback = atomic<((AdResult?, Throwable?) -> Unit)?>(null)
    private val showCallback = atomic<AdSession?>(null)
    fun pendingLoad(): AtomicRef<((AdResult?, Throwable?) -> Unit)?> = loadCallback
    fun showSession(): AtomicRef<AdSession?> = showCallback

    override fun onAdLoaded(ad: MaxAd) {
        Napier.d { "MaxAdListener onAdLoaded" }
        // The result keeps the readiness lambda, so its view of readiness follows the SDK ad after
        // the load.
        loadCallback.getAndSet(null)?.let { fn ->
            fn(MaxReadyAd(handler, ad, isReady), null)
        }
    }

    override fun onAdDisplayed(ad: MaxAd) {
        Napier.d { "MaxAdListener onAdDisplayed" }
        // Reads without clearing, so later click and revenue events still reach the same session.
        showCallback.value?.onShow(MaxAdInfo(handler, ad))
    }

    override fun onAdHidden(ad: MaxAd) {
        Napier.d { "MaxAdListener onAdHidden" }
        // Clearing on hide closes the session once; events after this find an empty slot and are
        // ignored.
        showCallback.getAndSet(null)?.closeAsync()
    }

    override fun onAdClicked(ad: MaxAd) {
        Napier.d { "MaxAdListener onAdClicked" }
        showCallback.value?.reportClick(MaxAdInfo(handler, ad))
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        Napier.d { "MaxAdListener onAdLoadFailed" }
        loadCallback.getAndSet(null)?.apply {
            // The SDK error becomes exception text; for example code 204 with message "No fill"
            // gives "code=204,msg=No fill".
            this(null, Exception("code=${error.code},msg=${error.message}"))
        }
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        Napier.d { "MaxAdListener onAdDisplayFailed" }
        // A display failure ends the session just as hiding does, so it gets an error but no
        // close.
        showCallback.getAndSet(null)?.let { route ->
            val s = "code=${error.code},msg=${error.message}"
            route.onShowError(Exception(s))
        }
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        // Revenue is reported only while a session is held; revenue arriving after hide or display
        // failure is dropped.
        showCallback.value?.reportPad(MaxAdInfo(handler, ad))
    }

}
