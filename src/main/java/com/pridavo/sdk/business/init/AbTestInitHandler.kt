/*
 * Loads remote configuration, applies its overrides to ServerConfig, and turns A/B test values
 * from that configuration into callback maps and an abValue string. AbtestConfig events go to
 * callAbtestConfig, which either replays a cached result or waits for a successful fetch. The wait
 * ends on success, on a timeout (status 3), or on AbtestConfigStop (status 4). All results pass
 * through handleAbTestResult, which can persist them, merge up_content, and update
 * deviceInfo.abValue. The configLoaded, upFirstDone and pendingCallbackId fields are shared across
 * these event callbacks and set the order in which reports are allowed.
 */
package com.pridavo.sdk.business.init

import com.pridavo.sdk.business.AppConfig
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.business.DialogHelper
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandlerBase
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventListener
import com.pridavo.sdk.common.event.EventProvider
import com.pridavo.sdk.common.event.EventReceiver
import com.pridavo.sdk.common.event.HookedEventHandler
import com.pridavo.sdk.common.event.QueuedEventHandler
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.event.sendCallback
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.logger.Logger2
import com.pridavo.sdk.common.storage.KVStore
import com.pridavo.sdk.common.util.asStringOrNull
import com.pridavo.sdk.common.util.parseJsonObject
import com.pridavo.sdk.common.util.toJsonObject
import io.github.aakira.napier.Napier
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Supplies the event handlers for the A/B test flow; attach and observers do nothing here, so all
 * behavior is reached through handlers() and registerRemoteConfig.
 */
internal class AbTestInitHandler(
    private val initManager: InitManager,
    private val logger: Logger2,
) : EventProvider {

    override fun attach(queue: EventBus) {
    }

    override fun observers(): List<EventListener<*>> = emptyList()

    /**
     * Sends an AbtestConfigCanUp event (null payload, flag true) before the handler list is built.
     * The AbtestConfigUp receivers listed below name AbtestConfigCanUp in their on(...) calls.
     */
    override fun handlers(): List<EventHandlerBase<*, *>> {
        sendAsync(EventType.AbtestConfigCanUp.ordinal, null, true)
        // The AbtestConfig handler passes its results to callAbtestConfig. Its hook gets a flag:
        // true clears pending AbtestConfigCanUp events, and false sends one again.
        return listOf(
            HookedEventHandler(
                EventType.AbtestConfig.ordinal,
                ::callAbtestConfig
            ) { isFirstSatisfied ->
                if (isFirstSatisfied) {
                    eventBus.clearEvents(EventType.AbtestConfigCanUp.ordinal)
                } else {
                    sendAsync(EventType.AbtestConfigCanUp.ordinal)
                }
            }.on(EventType.Init.ordinal),
            EventReceiver(EventType.AbtestConfigStop.ordinal, ::onAbtestConfigStop),
            EventReceiver(EventType.AbtestConfigUpFirst.ordinal, ::onAbtestConfigUpFirst)
                .on(EventType.Init.ordinal, EventType.AbtestConfigCanUp.ordinal),
            // AbTest平台数据上传
            EventReceiver(
                EventType.AbtestConfigUp.ordinal,
                ::onAbtestConfigUp,
            )
                .on(EventType.Init.ordinal, EventType.AbtestConfigCanUp.ordinal, EventType.AbtestConfigUpFirst.ordinal),
        )
    }

    /**
     * 是否已经加载完了远程配置
     */
    private var configLoaded: Boolean = false
    /**
     * Set by the callAbtestConfig receiver only when its status is 1. Once true, it stops
     * onAbtestConfigUpFirst from reporting.
     */
    private var upFirstDone = false

    /**
     * 等待AbTest结果的回调id，由[callAbtestConfig]设置，被[onAbtestConfigStop]使用
     */
    private var pendingCallbackId: Int? = null

    // ========== 远程配置 ==========

    /** 注册远程配置回调，恢复缓存的 abValue，125秒后触发 AbtestConfigUpFirst */
    fun registerRemoteConfig() {
        // Only status 1 counts here; any other status leaves configLoaded false and applies
        // nothing.
        val handleId = eventBus.addReceiver<RemoteConfigResult> { _, status, _ ->
            if (status.status != 1) return@addReceiver
            configLoaded = true
            applyRemoteConfig()
            // The "update" value is comma-separated. For "1,text", the first flag is true and
            // "text" goes to the dialog. For "0", the flag is false and getOrNull(1) gives null.
            val update = InitManager.getRemoteString("update").trim()
            if (update.isNotEmpty()) {
                val parts = update.split(',')
                DialogHelper.showUpdateDialog(parts[0] == "1", parts.getOrNull(1))
            }
        }
        initManager.fetchRemoteConfig(handleId, null)
        // Restores the abValue last stored by handleAbTestResult, so deviceInfo has it before any
        // new A/B result arrives.
        ServerConfig.deviceInfo.abValue = KVStore.instance!!.get(StorageKeys.abOnceIdKey)
        // Fires AbtestConfigUpFirst 125 seconds later; onAbtestConfigUpFirst then reports only if
        // config has loaded by that time.
        ThreadDispatcher.postDelayedOnMain(125.seconds) {
            sendAsync(EventType.AbtestConfigUpFirst.ordinal, null, true)
        }
    }

    /**
     * Copies selected remote keys into ServerConfig, then hands off to
     * initManager.applyRemoteConfig. An empty or unparseable value leaves the existing setting
     * unchanged, except for the log flag.
     */
    internal fun applyRemoteConfig() {
        // [Overwrite]domainurl
        InitManager.getRemoteString("api_url").trim().let { if (it.isNotEmpty()) ServerConfig.domain.value = it }
        // [Overwrite]登录方式
        InitManager.getRemoteString("login_types").let {
            // If parseGroups returns an empty list, ifEmpty returns from the let before the
            // assignment, so userGroups keeps its previous value.
            if (it.isNotEmpty())
                ServerConfig.appConfig.userGroups =
                    AppConfig.parseGroups(it).ifEmpty { return@let }
        }
        // Any value other than exactly "1", including a missing key, sets enableLog to false.
        ExceptionReporter.enableLog = InitManager.getRemoteString("enable_push_runtime_log") == "1"
        // A non-numeric timeout such as "abc" gives null and leaves timeoutSeconds unchanged.
        InitManager.getRemoteString("ad_load_timeout").toIntOrNull()
            ?.let { ServerConfig.timeoutSeconds.value = it }

        // This can only switch sdkReady on; a value other than "1" never resets it to false.
        if (InitManager.getRemoteString("enable_douebl_banner") == "1") {
            Napier.d { "initValues [remoteconfig]enable_douebl_banner=1" }
            ServerConfig.sdkReady.value = true
        }
        initManager.applyRemoteConfig()
    }

    // ========== AbTest ==========

    private fun loadCachedAbTestConfig(): Boolean {
        // Returns false when nothing is cached, so callAbtestConfig falls back to a live fetch.
        val abOnce =
            KVStore.instance!!.get(StorageKeys.abOnceKey)
                ?.takeIf(String::isNotEmpty) ?: return false
        try {
            val jsonObject = Json.decodeFromString(JsonObject.serializer(), abOnce)
            val map = HashMap<String, String>(jsonObject.size)
            for ((k, v) in jsonObject) {
                // Only entries that asStringOrNull converts are kept; others are dropped from the
                // replayed map.
                v.asStringOrNull?.let { map[k] = it }
            }
            val firstId = KVStore.instance!!.get(StorageKeys.abOnceIdKey)
            logger.debug { "getAbTestConfigOnce" }
            // save=false, so a replayed cache is not written back; up_content is still merged in
            // handleAbTestResult.
            handleAbTestResult(1, map, firstId, save = false)
        } catch (e: Throwable) {
            // Malformed cached JSON is reported and treated as no cache, returning false.
            ExceptionReporter.reportException(e)
            return false
        }
        return true
    }

    /** 等待远程AbTest配置返回 */
    private fun waitForAbTestConfig(id: Int, maxWaitTimeMillis: Long) {
        // 共用要等待的总时间
        val startTime = System.currentTimeMillis()
        // Each call registers a new receiver and starts one fetch. A failed attempt schedules
        // another call with the remaining budget, so the receiver id stays fixed while startTime
        // resets.
        val handleId = eventBus.addReceiver<RemoteConfigResult> { _, status, _ ->
            val now = System.currentTimeMillis()
            when (status.status) {
                // 成功
                1 -> {
                    configLoaded = true
                    applyRemoteConfig()
                    sendAsync(id, status.status, true)
                }
                // 未成功，剩余时间足够则延后重试
                else -> {
                    // Status 2 waits until throttleEndTimeMillis; any other failure retries after
                    // 5200 ms.
                    val timeDelay = when (status.status) {
                        2 -> (status.throttleEndTimeMillis - now)
                        else -> 5200L
                    }
                    // Example: budget 60000, status 2 with throttle ending 10000 ms from now, 2000
                    // ms elapsed: waitingTime is 48000, so it retries in 10000 ms with a 48000 ms
                    // budget.
                    val waitingTime = maxWaitTimeMillis - timeDelay - (now - startTime)
                    if (waitingTime > 0) {
                        ThreadDispatcher.postDelayedOnMain(timeDelay.milliseconds) {
                            waitForAbTestConfig(id, waitingTime)
                        }
                    } else {
                        // When the budget is used up, the last failing status goes to the waiting
                        // receiver instead of success.
                        sendAsync(id, status.status, true)
                    }
                }
            }
        }
        initManager.fetchRemoteConfig(handleId, 0)
    }

    /**
     * Re-fetches config on each AbtestConfigUp and reports only on status 1. Unlike the other
     * fetch paths, it does not set configLoaded.
     */
    private fun onAbtestConfigUp(
        i: Int,
        eventSender: Any?,
        handlerContext: EventHandlerContext,
    ) {
        // Without an active callback there is nowhere to report, so no fetch is started.
        ServerConfig.activeCallback.value ?: return
        val handleId = eventBus.addReceiver<RemoteConfigResult> { _, status, _ ->
            if (status.status != 1) return@addReceiver
            applyRemoteConfig()
            reportAbTestConfig()
        }
        initManager.fetchRemoteConfig(handleId, 0)
    }

    /**
     * Reports up_content through the active callback. If it carries up_id, that value replaces the
     * part of abValue after the first '^'.
     */
    fun reportAbTestConfig() {
        val report = ServerConfig.activeCallback.value ?: return
        val map = LinkedHashMap<String, String>()
        fillMapFromRemoteConfig(map, "up_content")
        // An empty or missing up_content means no report is sent and abValue is not touched.
        if (map.isEmpty()) return
        // up_id 有值才更新 abValue
        map.remove("up_id")?.takeIf(String::isNotEmpty)?.let { upAbId ->
            val abValue = ServerConfig.deviceInfo.abValue
            // 拼接结果，原有 abValue 取第一个 ^ 之前的部分
            val newAbId = when {
                // Example: abValue "a^b" with up_id "c" becomes "a^c"; a null abValue gives "^c".
                // FAIDReady is sent only when the result differs.
                abValue.isNullOrEmpty() -> "^$upAbId"
                else -> abValue.split('^', limit = 2)[0] + "^" + upAbId
            }
            // 改变后处理
            if (newAbId != abValue) {
                ServerConfig.deviceInfo.abValue = newAbId
                sendAsync(EventType.FAIDReady.ordinal, 1 to null)
            }
        }
        // up_id has already been removed, so the reported map never contains it.
        report("abtestConfigUp", map)
    }

    /**
     * Adds string entries from the JSON object stored under key; later calls overwrite earlier
     * ones that share a key.
     */
    private fun fillMapFromRemoteConfig(map: MutableMap<String, String>, key: String) {
        val abContent = InitManager.getRemoteString(key)
        if (abContent.isEmpty()) return
        // If parseJsonObject yields null, the map is left as it was.
        parseJsonObject(abContent)
            ?.forEach { (key, value) ->
                value.asStringOrNull?.let { map[key] = it }
            }
    }

    private fun onAbtestConfigUpFirst(
        i: Int,
        eventSender: Any?,
        handlerContext: EventHandlerContext,
    ) {
        // Reports only after a successful load and before any AbtestConfig wait has ended with
        // status 1.
        if (configLoaded && !upFirstDone) {
            reportAbTestConfig()
        }
    }

    /**
     * Ends an outstanding wait early with status 4; if no wait is pending, this does nothing.
     */
    private fun onAbtestConfigStop(i: Int, eventSender: Any?, handlerContext: EventHandlerContext) {
        pendingCallbackId?.let { sendAsync(it, 4, true) }
    }

    /**
     * The payload pairs a use-cache flag with a maximum wait in seconds; a value of 0 or less
     * means 60 seconds.
     */
    private fun callAbtestConfig(
        i: Int,
        data: Pair<Boolean, Int>,
        handlerContext: EventHandlerContext,
    ) {
        val (saveFirst, maxWaitSeconds) = data
        val waitSeconds = if (maxWaitSeconds > 0) maxWaitSeconds else 60
        // 优先读取缓存
        if (saveFirst) {
            // A successful cache replay answers the request at once, so no receiver or fetch is
            // created.
            if (loadCachedAbTestConfig()) return
        }

        // Every path that ends the wait (success, timeout 3, stop 4, or a failed fetch) reaches
        // this receiver with its status.
        val handleId = handlerContext.eventQueue.addReceiver<Int> { _, status, _ ->
            logger.info { buildString { append("callAbTestConfig,status=");append(status) } }
            pendingCallbackId = null
            val map = LinkedHashMap<String, String>()
            // js_content is read first, so ab_content wins on any key the two share.
            fillMapFromRemoteConfig(map, "js_content")
            fillMapFromRemoteConfig(map, "ab_content")

            // The code passed to the callback is 1 if the cache flag was set, if a success was
            // recorded earlier, or if this status is 1 (which records it). Otherwise it is 0.
            val firstSucc: Int =
                when {
                    saveFirst -> 1
                    // 存在则一定是成功的
                    KVStore.instance!!.containsKey(StorageKeys.abSuccKey) -> 1
                    // 保存成功结果
                    status == 1 -> {
                        KVStore.instance!!.put(StorageKeys.abSuccKey, true)
                        1
                    }
                    else -> 0
                }
            upFirstDone = status == 1
            // The result is persisted only when the cache flag was set and this wait ended with
            // status 1.
            handleAbTestResult(
                firstSucc,
                map,
                InitManager.getRemoteString("ab_id"),
                save = saveFirst && status == 1,
            )
        }
        // Config that has already loaded is answered right away with status 1, with no timeout or
        // fetch.
        if (configLoaded) {
            sendAsync(handleId, 1, true)
        } else {
            // 超时后以状态 3 结束
            ThreadDispatcher.postDelayedOnMain(waitSeconds.seconds) {
                sendAsync(handleId, 3, true)
            }
            waitForAbTestConfig(handleId, waitSeconds * 1000L)
            // Stored so an AbtestConfigStop event can end this wait; the receiver clears it again.
            pendingCallbackId = handleId
        }
    }

    /**
     * @param firstSucc 回调结果的 code
     * @param save 是否记录到缓存
     */
    private fun handleAbTestResult(
        firstSucc: Int,
        map: MutableMap<String, String>,
        firstId: String?,
        save: Boolean,
    ) {
        // abValue defaults to the A/B id alone and gains a "^up_id" suffix only when up_content
        // supplies one.
        var secondId: String? = firstId
        // The map is saved before up_content is merged, so the cache holds only the A/B content. A
        // null id is stored as an empty string.
        if (save) {
            KVStore.instance!!
                .also {
                    it.put(StorageKeys.abOnceIdKey, firstId ?: "")
                }
            KVStore.instance!!
                .also {
                    it.put(
                        StorageKeys.abOnceKey,
                        map.toJsonObject().toString(),
                    )
                }
        }
        // Drops any up_id left over from the A/B content, so only up_content can supply the
        // suffix.
        map.remove("up_id")
        fillMapFromRemoteConfig(map, "up_content")
        // Example: firstId "x" and up_id "y" give "x^y"; an empty up_id leaves "x".
        map.remove("up_id")?.takeIf(String::isNotEmpty)?.let { secondId = "$firstId^$it" }
        logger.debug {
            buildString {
                append("handleAbTestConfigCallback,save=")
                append(save)
                append(",map=")
                append(map)
                append(",ab_id=")
                append(secondId)
            }
        }
        // The callback gets the merged map without up_id, with firstSucc as its code.
        sendCallback(EventType.AbtestConfig.ordinal, firstSucc, ResultCode.Success.ordinal, map)
        // An empty or null id leaves abValue unchanged; FAIDReady is sent only when the value
        // actually changes.
        secondId?.takeIf(String::isNotEmpty)?.let { newAbId ->
            val deviceInfo = ServerConfig.deviceInfo
            if (deviceInfo.abValue != newAbId) {
                deviceInfo.abValue = newAbId
                sendAsync(EventType.FAIDReady.ordinal, 1 to null)
            }
        }
    }
}
