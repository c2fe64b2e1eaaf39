/*
 * Fetches a token bundle from the server and delivers the result as an event instead of returning
 * it. requestToken posts to the token endpoint through RequestBuilder. Its callback sends null to
 * eventId when the request fails or the content object is missing, and otherwise sends a Data
 * built from that content.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.RequestBuilder
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.util.JsonUtils

class TokenApi {

    /** 请求token信息 */
    fun requestToken(priority: Int, eventId: Int) {
        val request = HttpRequest("POST", ServerConfig.buildUrl("/sdk/user/token"), priority)
        RequestBuilder.post(
            request,
            emptyMap(),
            7
        ) { error, response, resultMap ->
            if (error != null) {
                // Receivers on eventId see the same null here as for a missing content object, so
                // they cannot tell the two failures apart.
                sendAsync(eventId, null as Data?)
                return@post
            }
            val body = response!!.jsonBody!!

            val content = JsonUtils.getObject(body, "content")
            if (content == null) {
                ExceptionReporter.instance.reportException(SdkException("HandlerUserToken_fail", "content empty"))
                sendAsync(eventId, null as Data?)
                return@post
            }
            // A missing string field becomes an empty string and a missing time becomes 0, so
            // partial content still yields a Data rather than null.
            val region = JsonUtils.getString(content, "api_region") ?: ""
            val country = JsonUtils.getString(content, "country") ?: ""
            val customToken = JsonUtils.getString(content, "firebase_custom_token") ?: ""
            val time = JsonUtils.getLongOrNull(content, "time") ?: 0L

            sendAsync(
                eventId,
                Data(region, country, customToken, time)
            )
        }
    }

    data class Data(
        val region: String,
        val country: String,
        val customToken: String,
        val time: Long
    )

}
