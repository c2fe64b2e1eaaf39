package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.BindEmailData
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.RequestBuilder
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendCallback
import com.pridavo.sdk.common.http.HttpRequest

class BindEmailRequester {
    fun bindEmail(email: String, requestCode: Int) {
        // A region must be resolved first. A failed SetRegion or an empty region reports an error
        // and answers Fail.
        eventBus.sendMessage(EventType.SetRegion.ordinal, 9) { success ->
            if (success) {
                val region = ServerConfig.loginManager.getRegion()
                if (!region.isNullOrEmpty()) {
                    sendBindRequest(region, email, requestCode)
                    return@sendMessage
                }
            }
            ExceptionReporter.reportException(Exception("bind email error, not have region"))
            sendCallback(requestCode, 0, ResultCode.Fail.ordinal)
        }
    }

    private fun sendBindRequest(region: String, email: String, requestCode: Int) {
        RequestBuilder.post(
            HttpRequest("POST", ServerConfig.buildUrlWithPrefix(region, "/sdk/user/bind")),
            mapOf(
                "data" to BindEmailData("$email,${ServerConfig.getDeviceInfo().did}"),
                "type" to 4
            ), 4
        ) { error, _, _ ->
            if (error != null) {
                ExceptionReporter.reportException(Exception("request bind email error msg:" + error.message))
                // The callback gets 0 with Fail on error and 1 with Success otherwise.
                sendCallback(requestCode, 0, ResultCode.Fail.ordinal)
            } else {
                sendCallback(requestCode, 1, ResultCode.Success.ordinal)
            }
        }
    }
}
