package com.pridavo.sdk.business.down

import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.executor.ThreadDispatcher
import io.github.aakira.napier.Napier

/**
 * 平台下行事件入口。
 *
 * 接收推送的下行消息，分发到对应的 [DownChannel] 处理。
 *
 * ## 消息格式
 * 消息 data 中需包含：
 * - `_e`: 事件名 (如 "seg")
 * - `_d`: 数据内容
 * - `_v`: 版本号 (字符串)
 */
object DownEvent {
    /**
     * The registry is built on first use, by syncAll, dispatchData or flushHandler.
     */
    private val handlers by lazy(HandlerRegistry)
    private const val eventKey = "_e"
    private const val dataKey = "_d"
    private const val versionKey = "_v"

    /**
     * 异步加载所有通道中未处理的下行数据并提交处理。
     */
    @JvmStatic
    fun syncAll() {
        ThreadDispatcher.executeOnPool {
            // Each channel loads only if nothing newer has already arrived in memory.
            for ((_, channel) in handlers) {
                channel.loadFromStorage()
            }
        }
        // The server's newer data is pulled once init has set the server address.
        eventBus.waitForEvent(EventType.Init.ordinal, 0) { requestAll() }
    }

    /**
     * Pulls from the server the data of each channel newer than its processed version; each
     * entry is dispatched as a pushed message is.
     */
    @JvmStatic
    fun requestAll() {
        DownApi().request(handlers.mapValues { it.value.version.orEmpty() }) { result ->
            result?.forEach { (e, vd) -> dispatchData(e, vd.first, vd.second) }
        }
    }

    @JvmStatic
    internal fun onNewToken(token: String) {
        Napier.d { "DownEvent new token=$token" }
        sendAsync(EventType.FAIDReady.ordinal, Pair(2, token), true)
    }

    /**
     * 处理下行消息。
     *
     * @param data 推送消息的 data 数据
     */
    @JvmStatic
    internal fun onMessage(data: Map<String, String>) {
        // A message that lacks the event, data or version key is dropped without any report.
        val event = data[eventKey] ?: return
        val payloadData = data[dataKey] ?: return
        val version = data[versionKey] ?: return
        dispatchData(event, version, payloadData, false)
    }

    @JvmStatic
    internal fun dispatchData(
        event: String, version: String, data: String, syncWork: Boolean = true
    ) {
        Napier.d { "DownEvent::handleData event=$event,data=$data" }

        // Every message is reported before dispatch, including events that no channel handles.
        ServerConfig.pushClient.reportEvent(
            "down",
            mapOf("e" to event, "d" to data)
        )

        // Push messages are stored on a pool thread. Direct callers store on the calling thread by
        // default.
        if (syncWork) {
            handlers[event]?.storeData(version, data)
        } else ThreadDispatcher.executeOnPool {
            handlers[event]?.storeData(version, data)
        }
    }

    /**
     * 刷新指定事件通道的处理。
     *
     * @param event 事件名
     * @param force 参见 [DownChannel.flush]
     */
    @JvmStatic
    fun flushHandler(event: String, force: Boolean) {
        handlers[event]?.flush(force)
    }

    private object HandlerRegistry : () -> Map<String, DownChannel> {
        override fun invoke(): Map<String, DownChannel> {
            val handlers = mutableListOf<DownChannel>()
            handlers.add(SegDownChannel())
            checkChannels(handlers)
            // If two channels share an event name, the one added later replaces the earlier one.
            return handlers.associateBy { it.event }
        }
    }
}
