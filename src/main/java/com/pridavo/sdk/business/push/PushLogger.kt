/*
 * Builds remote log records and sends them to the app event endpoint as one encoded query
 * parameter.
 */
package com.pridavo.sdk.business.push

import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.encode
import com.pridavo.sdk.common.util.JsonUtils

const val PATH_AD = "/flowsdk/ad"
const val PATH_START = "/flowsdk/start"
const val PATH_SDK_EVENT = "/flowsdk/event"
const val PATH_APP_EVENT = "/flowapp/event"
const val DATA_PARAM = "x"
fun sendLog(msg: String) {
    val userId = ServerConfig.loginManager.getUid()
    // The uid falls back to an empty string when nobody is logged in. The map is serialized to
    // JSON, encoded, and sent as the x query parameter.
    val data = mutableMapOf<String, Any>(
        "di" to ServerConfig.deviceInfo,
        "appid" to ServerConfig.appConfig.appId, "uid" to (userId ?: ""),
        "event" to "rlog",
        "data" to mapOf("m" to msg)
    )
    val encoded = encode(JsonUtils.toJson(data).toString())
    HttpClient.send(
        ServerConfig.buildDefaultUrl(PATH_APP_EVENT + "?$DATA_PARAM=${encoded}")
    )
}
