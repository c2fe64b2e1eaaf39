/*
 * Builds analytics payloads and queues them for upload on one shared scheduler. reportEvent
 * flattens caller data to strings and adds an id, a timestamp and optional counters. It wraps the
 * result with device info, app id and uid, then queues it to the app_log uploader at
 * "/flowapp/event" and also hands it to sendData. cacheEvent keeps the caller's values as they
 * are, adds the same context, and queues the result to the sdk_log uploader at a caller-chosen
 * path. Both uploaders are started as soon as the hub is created.
 */
package com.pridavo.sdk.business.push

import com.pridavo.sdk.business.CounterStore
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.executor.Scheduler
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.util.toJson
import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.JsonObject

class PushEventHub {
    /**
     * Gives the per-start suffix of each reported event id. For example, the first two events
     * become "<start>_0" and "<start>_1".
     */
    private val eventCounter = atomic(0)
    /**
     * One scheduler runs every posted report and both uploaders, so their work does not run in
     * parallel on it.
     */
    private val executor: Scheduler = ThreadDispatcher.schedulerFor()
    private val sdkLog = EventUploader(EventUploader.SDK_LOG_TABLE, executor)
    private val appLog = EventUploader(EventUploader.APP_LOG_TABLE, executor)

    init {
        sdkLog.start()
        appLog.start()
    }

    /**
     * MODE_FULL gives seven fields. MODE_NONE returns the device info object as it is. Any other
     * value, MODE_LITE included, gives only did, pkgv and os.
     */
    private fun buildDeviceInfo(mode: Int): Any {
        val deviceInfo = ServerConfig.deviceInfo
        return when (mode) {
            MODE_FULL -> JsonObject(
                mapOf(
                    "did" to deviceInfo.did.toJson(),
                    "pkgv" to deviceInfo.packageVersion.toJson(),
                    "os" to deviceInfo.os.toJson(),
                    "ab" to deviceInfo.abValue.toJson(),
                    "adid" to deviceInfo.adid.toJson(),
                    "faid" to deviceInfo.faid.toJson(),
                    "oaid" to deviceInfo.oaid.toJson()
                )
            )

            MODE_NONE -> deviceInfo
            else -> JsonObject(
                mapOf(
                    "did" to deviceInfo.did.toJson(),
                    "pkgv" to deviceInfo.packageVersion.toJson(),
                    "os" to deviceInfo.os.toJson()
                )
            )
        }
    }

    fun reportEvent(event: String, data: Map<String, Any?>, withCounters: Boolean = false, mode: Int = MODE_LITE) {
        executor.post {
            // Null values are dropped and the rest are turned into strings. The LinkedHashMap
            // keeps the caller's order. For example, {a=1, b=null} becomes {a="1"}.
            val fields = data.mapNotNull { (k, v) -> v?.let { k to it.toString() } }.toMap(LinkedHashMap())
            // These keys are set after the caller's data, so a caller's "id" or "_m_c" is
            // overwritten.
            fields["id"] = "${ServerConfig.startTimeMillis}_${eventCounter.getAndIncrement()}"
            fields["_m_c"] = System.currentTimeMillis().toString()

            // The counter values are read at the moment the event is built.
            if (withCounters) {
                CounterStore.instance.let {
                    fields["_m_h1"] = it.heartbeatCounter.value.toString()
                    fields["_m_r1"] = it.rewardedCounter.value.toString()
                }
            }

            val root = mutableMapOf<String, Any?>(
                "di" to buildDeviceInfo(mode),
                "appid" to ServerConfig.appConfig.appId,
                "event" to event,
                "data" to fields
            )

            val loginManager = ServerConfig.loginManager
            if (loginManager.hasUid()) {
                // If hasUid is true but getUid returns null, an empty uid is sent.
                root["uid"] = loginManager.getUid() ?: ""
            }

            // The same root map is serialized separately for the stored upload and for sendData.
            appLog.enqueue("/flowapp/event", root.toJson().toString())
            sendData(root.toJson().toString())
        }
    }

    fun cacheEvent(path: String, data: Map<String, Any?>, withUid: Boolean = true, mode: Int = MODE_LITE) {
        executor.post {
            // Unlike reportEvent, values are not turned into strings and nulls are kept. Caller
            // keys di, appid, _m_c and uid are overwritten.
            val fields = data.toMutableMap()
            fields["di"] = buildDeviceInfo(mode)
            fields["appid"] = ServerConfig.appConfig.appId
            fields["_m_c"] = System.currentTimeMillis().toString()

            if (withUid) {
                val loginManager = ServerConfig.loginManager
                if (loginManager.hasUid()) {
                    // Here the uid can be null, since there is no empty-string fallback.
                    fields["uid"] = loginManager.getUid()
                }
            }

            sdkLog.enqueue(path, fields.toJson().toString())
        }
    }

    companion object {
        const val MODE_LITE = 0
        const val MODE_FULL = 1
        const val MODE_NONE = 2
    }
}
