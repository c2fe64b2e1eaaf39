/*
 * Sends startup and heartbeat events through ServerConfig.pushClient. A lazily computed state
 * records, once per process, whether a stored first-open timestamp existed. startFlow uses that
 * state to tag each start event. Heartbeats send h_time "1" only until the first call finishes,
 * then "2".
 */
package com.pridavo.sdk.business.init

import com.pridavo.sdk.business.CounterStore
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.business.push.PushEventHub
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.storage.KVStore
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic

/**
 * 启动/心跳打点
 */
object InitReporter {
    const val HEARTBEAT_INTERVAL_SECONDS: Long = 60
    /**
     * Stays true until the first sendHeartbeat returns, which sets it to false.
     */
    private val firstHeartbeat = atomic(true)

    /** 首次启动流（是否新用户 + fopen 时间戳） */
    private val flowState: Lazy<Pair<Boolean, String>> = lazy {
        // KVStore.instance must be set before the first getFlowState call, or this throws.
        val storage = KVStore.instance!!
        var isNewUser = false
        val fOpenTime = storage.getString(StorageKeys.fopenTimeKey)
        // A missing timestamp marks a new user. The start time is stored in whole seconds, so
        // 1234567 ms is saved as "1234".
        val resultTime = if (fOpenTime == null) {
            isNewUser = true
            val t = (ServerConfig.startTimeMillis / 1000).toString()
            storage.putString(StorageKeys.fopenTimeKey, t, true)
            t
        } else fOpenTime
        isNewUser to resultTime
    }

    fun getFlowState(): Pair<Boolean, String> = flowState.value

    /** 发送一次心跳 */
    fun sendHeartbeat() {
        Napier.d { "pushHeartBeat" }

        CounterStore.instance.incrementHeartbeat()

        ServerConfig.pushClient.reportEvent(
            event = "heartbeat1",
            data = mapOf(
                "type" to "1",
                "h_time" to if (!firstHeartbeat.value) "2" else "1",
            ),
        )
        firstHeartbeat.value = false
    }

    /** 发送启动流事件 */
    fun startFlow(
        isFirstStart: Boolean = false,
        extraBody: MutableMap<String, Any>? = null,
    ) {
        // isFirstStart gives "3". Otherwise a new user gives "1" and a returning user gives "2".
        val f = if (isFirstStart) "3" else if (getFlowState().first) "1" else "2"
        // A map passed in by the caller is changed in place by adding the "f" entry.
        val body = extraBody ?: mutableMapOf<String, Any>()
        body["f"] = f
        ServerConfig.pushClient.cacheEvent("/flowsdk/start", body, mode = PushEventHub.MODE_NONE)
    }

    /** 上报远端配置错误 */
    fun logRemoteConfigError(msg: String) {
        ExceptionReporter.instance.reportException(
            SdkException(module = "remote-config", detail = msg),
        )
    }
}
