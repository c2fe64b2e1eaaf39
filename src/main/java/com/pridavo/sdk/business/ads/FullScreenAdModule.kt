/*
 * Preloads and shows full-screen ads by sending one load request to every AdLoader in platforms
 * and, at show time, picking the valid result with the highest eCPM. request either answers at
 * once when ServerConfig.started is set, reuses the cached loadedAd while some platform still
 * holds a valid result, or starts a new load; PreloadResultCallback decides that load once every
 * cacheable platform has reported or the timeout fires. onShow calls sendMessage with eventId and
 * an OnShowCallback; on success that callback tries tryShowAd, otherwise runs selectBest, records
 * a ShowingAdState in showStates and hands the winning loader an AdSession. loadedAd is shared
 * state: the preload callback fills it when showAd is false, and request clears it when it hands
 * the unit out.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.ConfigLoader
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.UiHelper
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.sendCallback
import com.pridavo.sdk.common.event.sendMessage
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.logger.Logger2
import com.pridavo.sdk.common.util.formatDecimal
import kotlin.comparisons.compareValues
import kotlin.jvm.internal.Ref
import kotlin.time.DurationUnit
import kotlin.time.toDuration

abstract class FullScreenAdModule(@JvmField val adType: String, @JvmField val eventId: Int, val showEventId: Int) {
    val logger: Logger2 = Logger2(this::class)
    /**
     * Keyed by AdUnit id; OnShowCallback adds an entry when a show starts and passes the same map
     * to AdSession.
     */
    val showStates: MutableMap<String, ShowingAdState> = mutableMapOf()
    /**
     * Set only by PreloadResultCallback for preloads with showAd false, and cleared by request
     * when a cached unit is handed out for showing.
     */
    private var loadedAd: AdUnit? = null

    abstract val platforms: List<AdLoader>

    open fun tryShowAd(ad: AdUnit, options: AdCallbackHolder): Boolean {
        return false
    }

    fun callPreload(callbackId: Int?, showAd: Any?, context: EventHandlerContext) {
        // The !! and the cast make a null callbackId or a non-Boolean showAd throw before request
        // runs.
        request(callbackId!!, showAd as Boolean, context)
    }

    fun request(callbackId: Int, showAd: Boolean, context: EventHandlerContext) {
        logger.info { "callPreload,showing=$showAd" }
        // While started is set, success is reported with an empty payload and nothing is loaded.
        if (ServerConfig.started.value) {
            logger.info { "callPreload,screen" }
            sendCallback(callbackId, 1, ResultCode.Success.ordinal, "")
            return
        }
        val platforms = this.platforms
        val ref = Ref.ObjectRef<AdUnit>()

        ref.element = this.loadedAd
        // The cached unit is reused only while some platform reports hasValidResult for the
        // current time.
        if (ref.element != null && hasReady(platforms)) {
            // When showing, the cached unit goes to the caller with the platforms and the cache is
            // cleared, so it is not handed out twice; otherwise readiness is confirmed and the
            // cache is kept.
            if (showAd) {
                this.loadedAd = null
                val data = LoadData(ref.element as AdUnit, platforms)
                sendCallback(callbackId, 1, ResultCode.Success.ordinal, data)
            } else {
                sendCallback(callbackId, 1, ResultCode.Success.ordinal, "")
            }
            return
        }
        val adUnit: AdUnit = AdUnit(this.adType)
        ref.element = adUnit
        val previousName = ref.element
        val eventName = "request"
        AdEventReporter.logEvent(eventName, previousName, null, null, mutableMapOf())

        // Only cacheable platforms are waited for; the rest still load. For platforms A
        // (cacheable), B (not) and C (cacheable), pending is {A, C} and the outcome is decided
        // once both A and C have reported.
        val pending = platforms.filter { it.cacheable }.map { it.name }.toMutableSet()
        val timeoutSeconds = ServerConfig.timeoutSeconds.value

        // The callback reads the AdUnit through ref, so it sees the same unit that was passed to
        // every platform.
        val callback = PreloadResultCallback(pending, this, platforms, ref, showAd, callbackId, timeoutSeconds)
        val timestamp = System.currentTimeMillis()
        for (platform in platforms) {
            platform.loadWithCallback(timestamp, ref.element as AdUnit, callback)
        }
        // After timeoutSeconds the timeout reports errorCode 2, which forces a decision if
        // platforms are still pending and does nothing if one was already made.
        ThreadDispatcher.postDelayedOnMain(timeoutSeconds.toDuration(DurationUnit.SECONDS), PreloadTimeoutCallback(callback))
    }

    fun selectBest(platforms: List<AdLoader>): AdResult? {
        val ads = mutableListOf<AdResult>()
        val gen = System.currentTimeMillis()
        for (platform in platforms) {
            platform.addValidResult(gen, ads)
        }
        // With zero or one result there is no second price, so no price notifications are sent.
        if (ads.size <= 1) {
            return ads.firstOrNull()
        }
        val comparator = EcpmComparator()

        if (ads.size > 1) {
            // EcpmComparator sorts by descending ecpm: 3.0, 5.0, 1.0 becomes 5.0, 3.0, 1.0, so the
            // 5.0 result is told 3.0 and the other two are told 5.0.
            ads.sortWith(comparator)
        }

        // The winner learns the runner-up's price, every other result learns the winner's.
        for ((index, ad) in ads.withIndex()) {
            if (index == 0) {
                ad.onPriceSet(ads[1].ecpm, ads[1].network)
            } else {
                ad.onSecondPriceSet(ads[0].ecpm, ads[0].network)
            }
        }

        return ads[0]
    }

    open fun onShow(callbackId: Int, options: AdCallbackHolder, context: EventHandlerContext) {
        logger.info { "onShow,pname=" + options.pname }
        if (ServerConfig.started.value) {
            logger.info { "onShow,screen" }
            options.callBack.invoke(1, ConfigLoader.resolveText(ResultCode.Success), "")
            return
        }
        // With options.enabled false, a message dialog stays up while waiting; OnShowCallback
        // dismisses it before handling the result.
        if (!options.enabled) {
            UiHelper.showMessageDialog()
        }
        sendMessage(this.eventId, true, OnShowCallback(options, this))
    }

    fun hasReady(platforms: List<AdLoader>): Boolean {
        val now = System.currentTimeMillis()
        return platforms.any {
            it.hasValidResult(now)
        }
    }

    data class LoadData(val ad: AdUnit, val platforms: List<AdLoader>)

    data class ShowingAdState(val callback: (Int, String, String?) -> Unit, var showing: Boolean)

    private class PreloadResultCallback(
        private val pending: MutableSet<String>,
        private val loader: FullScreenAdModule,
        private val platforms: List<AdLoader>,
        private val ref: Ref.ObjectRef<AdUnit>,
        private val showAd: Boolean,
        private val callbackId: Int,
        private val timeoutSeconds: Int,
    ) : Function2<String, Int, Unit> {
        override fun invoke(platformName: String, errorCode: Int) {
            onPlatformResult(platformName, errorCode)
        }

        // errorCode 2 marks the load timeout
        fun onPlatformResult(platformName: String, errorCode: Int) {
            // pending is never refilled, so once it is empty the decision is made, and later
            // platform reports or the timeout are ignored; the caller gets at most one callback
            // per request.
            if (pending.isEmpty()) {
                return
            }
            // A timeout ends the wait whatever platforms are still outstanding.
            if (errorCode == 2) {
                pending.clear()
            } else {
                pending.remove(platformName)
                if (pending.isNotEmpty()) {
                    return
                }
            }
            // Success depends on any platform holding a valid result now, not only on those that
            // reported.
            if (loader.hasReady(platforms)) {
                val eventName = "stuff"
                AdEventReporter.logEvent(eventName, ref.element, null, null, mutableMapOf())
                if (showAd) {
                    val data = LoadData(ref.element as AdUnit, platforms)
                    sendCallback(callbackId, 1, ResultCode.Success.ordinal, data)
                } else {
                    // Kept so a later request can answer from the cache without loading.
                    loader.loadedAd = ref.element
                    sendCallback(callbackId, 1, ResultCode.Success.ordinal, "")
                }
            } else {
                if (errorCode == 2) {
                    val eventName = "error"
                    AdEventReporter.logEvent(
                        eventName,
                        ref.element,
                        null,
                        null,
                        mutableMapOf("msg" to "load timeout,$timeoutSeconds", "event" to "stuff"))
                }
                sendCallback(callbackId, 0, ResultCode.AdFail.ordinal)
            }
        }
    }

    private class PreloadTimeoutCallback(private val callback: PreloadResultCallback) : Function0<Unit> {
        override fun invoke() {
            notifyCallback()
        }

        fun notifyCallback() {
            callback.onPlatformResult("", 2)
        }
    }

    private class EcpmComparator: Comparator<AdResult> {
        override fun compare(first: AdResult, second: AdResult): Int {
            // The arguments are swapped so that a higher ecpm sorts first.
            return compareValues(second.ecpm, first.ecpm)
        }
    }

    private class OnShowCallback(private val options: AdCallbackHolder, val loader: FullScreenAdModule): Function3<Int, String, LoadData?, Unit> {
        override fun invoke(code: Int, message: String, t: LoadData?, ) {
            onLoaded(code, message, t)
        }

        fun onLoaded(code: Int, message: String, result: FullScreenAdModule.LoadData?) {
            if (!options.enabled) {
                UiHelper.dismissDialogOnMain()
            }
            // Any code other than 1 is reported to the caller as AdFail.
            if (code != 1) {
                options.callBack.invoke(0, ConfigLoader.resolveText(ResultCode.AdFail), "")
                return
            }
            // A successful message is expected to carry LoadData; a null here throws.
            val data = result!!
            val ad = data.ad
            // When tryShowAd returns true, selection and showing are skipped; the base class always
            // returns false.
            if (loader.tryShowAd(ad, options)) {
                loader.logger.debug { "onShow,interceptOnShowPreload" }

            } else {
                val bestResult = loader.selectBest(data.platforms)
                // 无广告
                if (bestResult == null) {
                    loader.logger.warn { "onShow,no ad" }
                    options.callBack.invoke(0, ConfigLoader.resolveText(ResultCode.AdFail), "")

                } else {
                    loader.logger.info { "onShow,start,${bestResult.loader},ecpm=${bestResult.ecpm},network=${bestResult.network}" }
                    AdEventReporter.logEvent("show", ad, bestResult.loaderName, bestResult.loader.placement, mutableMapOf("ecpm" to bestResult.ecpm.formatDecimal(4), "network" to bestResult.network))

                    val session = AdSession(loader.logger, loader.showStates, bestResult.loader, ad, options.pname)
                    // The state is registered under ad.id with showing false before reloadAd and
                    // startTimeout run.
                    loader.showStates.put(ad.id, ShowingAdState(options.callBack, false))
                    bestResult.loader.reloadAd(ad, bestResult, session)
                    session.startTimeout()
                }
            }
        }
    }
}
