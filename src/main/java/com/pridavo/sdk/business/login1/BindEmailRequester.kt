/*
 * Binds an email address to the account by first waiting for a region, then posting the email to
 * that region's bind endpoint. The outcome goes back to the caller through sendCallback under the
 * caller's requestCode. bindEmail starts two triggers that both lead into onRegion: the SetRegion
 * event wait and a delayed main-thread fallback. An atomic flag lets only the first of them
 * proceed.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.BindEmailData
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.RequestBuilder
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendCallback
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.http.HttpRequest
import kotlinx.atomicfu.atomic
import kotlin.time.Duration.Companion.seconds

class BindEmailRequester {
    fun bindEmail(email: String, requestCode: Int) {
        // A region must be resolved first. A failed SetRegion or an empty region reports an error
        // and answers Fail. waitForEvent drops its observer after 9 s without calling back, so the
        // timeout is answered here; whichever comes first answers.
        val answered = atomic(false)
        val onRegion = fun(success: Boolean) {
            // Only the first caller of onRegion gets past this check. If the region event arrives
            // at 2 s, the 9 s timer later finds the flag already set and returns, so the caller is
            // not answered a second time.
            if (!answered.compareAndSet(false, true)) return
            if (success) {
                val region = ServerConfig.loginManager.getRegion()
                if (!region.isNullOrEmpty()) {
                    // The return skips the failure report below; from here the answer comes from
                    // sendBindRequest's callback.
                    sendBindRequest(region, email, requestCode)
                    return
                }
            }
            ExceptionReporter.reportException(Exception("bind email error, not have region"))
            sendCallback(requestCode, 0, ResultCode.Fail.ordinal)
        }
        eventBus.waitForEvent(EventType.SetRegion.ordinal, 9) { success -> onRegion(success) }
        ThreadDispatcher.postDelayedOnMain(9.seconds) { onRegion(false) }
    }

    private fun sendBindRequest(region: String, email: String, requestCode: Int) {
        RequestBuilder.post(
            HttpRequest("POST", ServerConfig.buildUrlWithPrefix(region, "/sdk/user/bind")),
            mapOf(
                "data" to BindEmailData("$email,${ServerConfig.deviceInfo.did}"),
                "type" to 4
            ), 4
        ) { error, _, _ ->
            if (error != null) {
                ExceptionReporter.reportException(Exception("request bind email error msg:" + error.msg))
                sendCallback(requestCode, 0, ResultCode.Fail.ordinal)
            } else {
                // On success the second argument is 1, while both failure paths pass 0.
                sendCallback(requestCode, 1, ResultCode.Success.ordinal)
            }
        }
    }
}
