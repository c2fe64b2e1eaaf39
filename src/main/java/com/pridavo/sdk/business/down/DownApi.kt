/*
 * Asks the server's down endpoint for channel data and turns the JSON "content" object into a map
 * from event name to a (version, data) pair, which it hands to the callback. A transport error
 * gives the callback null without reporting. A missing content object is reported, then also gives
 * null. Entries that are not JSON objects, or that have no version, are left out.
 */
package com.pridavo.sdk.business.down

import com.pridavo.sdk.business.RequestBuilder
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.util.getMap
import com.pridavo.sdk.common.util.getString
import com.pridavo.sdk.common.util.toJson
import kotlinx.serialization.json.JsonObject

/**
 * 主动拉取下行配置。
 */
class DownApi {

    /**
     * 发起下行配置拉取请求。
     *
     * @param events 请求的事件映射
     * @param fn 结果回调，返回 (事件名 → (版本号, 数据)) 的映射，失败时为 null
     */
    fun request(
        events: Map<String, String>,
        fn: (Map<String, Pair<String, String>>?) -> Unit
    ) {
        val appConfig = ServerConfig.appConfig
        val url = ServerConfig.buildUrlWithPrefix(appConfig.region, "/sdk/api1/down")

        // The whole events map goes as one JSON-text form value under "events".
        RequestBuilder.post(
            HttpRequest("POST", url),
            mapOf(
                "events" to events.toJson().toString()
            ),
            RequestBuilder.FLAG_PACKAGE
        ) { err, response, _ ->
            if (err != null) {
                // 忽略错误
                fn(null)
                return@post
            }

            val body = response!!.jsonBody!!
            val contentMap = body.getMap("content")
            if (contentMap == null) {
                ExceptionReporter.instance.reportException(
                    SdkException("requestDown_fail", "content empty")
                )
                fn(null)
                return@post
            }

            val result = mutableMapOf<String, Pair<String, String>>()
            for ((key, value) in contentMap) {
                if (value is JsonObject) {
                    val version = value.getString("v")
                    // A missing "d" becomes an empty string, so the entry is still kept when it
                    // has a version.
                    val data = value.getString("d") ?: ""
                    // For example, {"seg":{"d":"x"}} or {"seg":{"v":""}} is skipped.
                    if (version.isNullOrEmpty()) continue
                    result[key] = Pair(version, data)
                }
            }
            // This can be an empty map when no entry qualifies, which is different from the null
            // given on failure.
            fn(result)
        }
    }
}
