/*
 * Loads and holds one banner pad at a time and hands pads to attachPad for display. loadBanner
 * does nothing while a held pad is available or a request is in flight; otherwise it calls
 * requestPad. The first of the result or an optional timeout is logged, then stored as currentPad
 * on the main thread, where loading is also cleared. addValidPad collects the held pad while it is
 * unexpired.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.ads.AdPlacement.AdPosition
import com.pridavo.sdk.common.executor.ThreadDispatcher
import io.github.aakira.napier.Napier
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic

abstract class BannerSource {

    private var loading = false

    abstract val adName: String

    abstract val unionName: String

    open var currentPad: AdItem? = null

    open var useTimeout = false

    override fun toString(): String {
        return buildString {
            append("name=").append(adName)
            append(",union=").append(unionName)
        }
    }

    abstract fun requestPad(callback: (AdItem?, Throwable?) -> Unit)

    abstract fun attachPad(pad: AdItem, position: AdPosition)

    open fun preparePad(pad: AdItem, position: AdPosition) {

    }

    /**
     * Joins did, faid, oaid and uid with "^", using an empty field for each missing value. For
     * example, with faid and uid absent the key is "d^^o^".
     */
    fun buildReportKey(): String {
        return run {
            listOf(ServerConfig.deviceInfo.did,
                ServerConfig.deviceInfo.faid ?: "",
                ServerConfig.deviceInfo.oaid ?: "",
                ServerConfig.loginManager.getUid() ?: ""
            ).joinToString("^")
        }
    }

    fun addValidPad(now: Long, valid: MutableList<AdItem>) {
        if (currentPad == null || currentPad!!.isExpired(now)) {
            return
        }
        valid.add(currentPad!!)
    }

    fun show(pad: AdItem, position: AdPosition) {
        // The held pad is cleared before attaching, so the next loadBanner starts a new request.
        currentPad = null
        attachPad(pad, position)
    }

    fun loadBanner(now: Long) {
        // While a held pad is still available, no new request starts.
        if (currentPad != null && currentPad!!.isAvailable(now)) {
            return
        }
        if (loading) {
            return
        }
        loading = true
        Napier.d { "load banner start,$adName" }
        // Each load gets its own guard, so a timeout from one load is ignored once that load's
        // result has arrived.
        val guard = atomic(false)
        // only the first of result and timeout is handled
        val onBannerResultReady = { pad: AdItem?, t: Throwable? ->
            if (guard.compareAndSet(expect = false, update = true)) {
                if (t != null) {
                    Napier.e { "load banner fail,$adName,$t" }
                } else {
                    // The success branch assumes the pad is non-null whenever no error is given.
                    Napier.d { "load banner success,$adName,ecpm=${pad!!.price},network=${pad.platformId}" }
                }
                ThreadDispatcher.runOnMain {
                    loading = false
                    // On failure or timeout the pad is null, which lets the next loadBanner
                    // request again.
                    currentPad = pad
                }
            }
        }
        if (useTimeout) {
            // After 15 seconds this reports a timeout; a result arriving later is dropped by the
            // guard.
            ThreadDispatcher.scheduleOnPool(15.seconds) {
                onBannerResultReady(null, Exception("timeout"))
            }
        }
        requestPad(onBannerResultReady)
    }
}
