/*
 * Asks the server, on a pool thread, whether this device is whitelisted and reports the answer as
 * a boolean event of the given type. A request error, a missing or empty result, a failed decrypt
 * or a mismatch all send false. Also exposes the AdmobEnable meta-data flag, which is read once on
 * first use.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.business.init.InitManagerBase
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.util.decryptString
import com.pridavo.sdk.common.util.optJsonObject
import com.pridavo.sdk.common.util.optString
import com.pridavo.sdk.helper.MetaDataReader

object WhiteDeviceChecker {
private val admobEnabled: Boolean by lazy { "1" == MetaDataReader.readValue("AdmobEnable") }

val isAdmobEnabled: Boolean get() = admobEnabled

fun checkWhiteDevice(eventType: Int) {
    ThreadDispatcher.executeOnPool {
        RequestBuilder.postRequest(
            HttpRequest("POST", ServerConfig.buildDefaultUrl("/sdk/api/checkWhiteDevice"), Int.MAX_VALUE),
            mapOf(
                "data" to BindEmailData(
                    ",${ServerConfig.deviceInfo.did}," + (InitManagerBase.initId() ?: "")
                )
            ),
            0,
            true
        ) error@{ error, data, params ->
            if (error != null) {
                sendAsync(eventType, false)
                return@error
            }

            val resultRoot =
                data!!.jsonBody!!.optJsonObject("content")
            val result = resultRoot?.optString("result")

            if (result.isNullOrEmpty()) {
                sendAsync(eventType, false)
                return@error
            }

            // The first two characters of result are dropped, and only the rest is decrypted.
            val sub = result.substring(2)
            val decrypt = sub.decryptString()

            // A failed decrypt or a text without a second segment counts as not whitelisted.
            val did = params["did"]
            // The decrypted text is split on "_^", and the answer is true only when its second
            // segment equals the did entry of params.
            sendAsync(eventType, decrypt?.split("_^")?.getOrNull(1) == did)
        }
    }
}
}
