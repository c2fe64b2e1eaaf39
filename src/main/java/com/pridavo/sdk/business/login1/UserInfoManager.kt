/*
 * Requests the user's info and region from the server and publishes the result as a RegionInfo
 * event. requestUserInfo first gets a flag from probeEnvironment, then posts it together with the
 * caller's params and checks the response in the callback. It then hands off to the main thread,
 * where handleUserInfo stores the token, shows any notice and sends the event. Failure paths send
 * null to eventId, except a failed data check, which sends nothing and schedules process exit.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.RequestBuilder
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.UiHelper
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.logger.Logger2
import com.pridavo.sdk.common.util.JsonUtils
import kotlinx.serialization.json.JsonObject
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class UserInfoManager {

    companion object {
        private val logger = Logger2(UserInfoManager::class)
    }

    /** 请求用户信息 */
    fun requestUserInfo(uid: String, params: Map<String, Any?>, priority: Int, eventId: Int) {
        logger.debug { "request start,uid=$uid" }
        probeEnvironment { simFlag ->
            logger.debug { "getSimFlag=$simFlag" }
            val request = HttpRequest("POST", ServerConfig.buildUrl("/sdk/user/info"), priority)
            // flag + params
            val params2 = mutableMapOf<String, Any?>("flag" to simFlag)
            params2.putAll(params)
            RequestBuilder.postRequest(request, params2, 7, true) { error, response, resultMap ->
                if (error != null) {
                    sendAsync(eventId, null as RegionInfo?)
                    return@postRequest
                }
                val body = response!!.jsonBody!!

                val content = JsonUtils.getObject(body, "content")
                if (content == null) {
                    ExceptionReporter.instance.reportException(SdkException("requestUserInfo_fail", "content empty"))
                    sendAsync(eventId, null as RegionInfo?)
                    return@postRequest
                }

                val dataStr = JsonUtils.getString(content, "data")
                if (dataStr != null) {
                    // The first code in data must equal the result map's time as a string, and the
                    // second must be "1". A one-element list counts as status "1". For example,
                    // with time 1700, codes ["1700","1"] pass and ["1700","0"] fail.
                    val time = resultMap["time"].toString()
                    val list = RequestBuilder.parseCodeList(dataStr)
                    logger.debug { "handle,content[data]=$list" }
                    val status = if (1 <= list.lastIndex) {
                        list[1]
                    } else {
                        "1"
                    }
                    if (list.getOrNull(0) != time || status != "1") {
                        ExceptionReporter.instance.reportException(SdkException("userInfoHandleContent_fail", "data[status]!=1"))
                        logger.error { "exit" }
                        // The process is ended three seconds later on the pool, and eventId
                        // receives no event on this path.
                        ThreadDispatcher.scheduleOnPool(3.0.toDuration(DurationUnit.SECONDS)) {
                            System.exit(1)
                        }
                        return@postRequest
                    }
                }

                // the token is left out of the log
                logger.debug { "handle,content=${JsonObject(content.filterKeys { it != "token" })}" }
                val apiRegion = JsonUtils.getString(content, "api_region") ?: ""
                val country = JsonUtils.getString(content, "country") ?: ""
                val token = JsonUtils.getString(content, "token") ?: ""

                val notice = JsonUtils.getString(content, "notice")
                // Only a value of exactly 1 forces the notice, and a missing field defaults to 0.
                val isForceNotice = JsonUtils.getLong(content, "is_force_notice", 0L) == 1L
                val loginData = Data(apiRegion, country, token, notice, isForceNotice)
                // handleUserInfo is posted to the main thread, so the uid check, the token store
                // and the dialog all run there.
                ThreadDispatcher.runOnMain {
                    handleUserInfo(uid, loginData, eventId)
                }
            }
        }

    }

    private fun handleUserInfo(uid: String, loginData: Data, eventId: Int) {
        val store = ServerConfig.loginManager
        // If the store reports that uid has changed, the response is discarded, nothing is stored
        // and receivers get null.
        if (store.isUidChanged(uid)) {
            ExceptionReporter.instance.reportException(SdkException("userInfoChanged"))
            sendAsync(eventId, null as RegionInfo?)
            return
        }

        val token = loginData.token
        // An empty token leaves the stored token in place rather than clearing it.
        if (token.isNotEmpty()) {
            store.setToken(token)
        }
        val notice = loginData.notice
        if (!notice.isNullOrEmpty()) {
            UiHelper.showDialog(notice, loginData.is_force_notice)
        }
        sendAsync(eventId, RegionInfo(loginData.api_region, loginData.country), true)
    }

    data class Data(
        val api_region: String,
        val country: String,
        val token: String,
        val notice: String?,
        val is_force_notice: Boolean
    )

}
