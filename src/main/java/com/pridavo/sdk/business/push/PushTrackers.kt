/*
 * Lists the listeners that receive tracked events and sends data to an endpoint taken from the SDK
 * config.
 */
package com.pridavo.sdk.business.push

import com.pridavo.sdk.business.WhiteDeviceChecker
import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResponse
import com.pridavo.sdk.common.util.decodeWithKey
import io.github.aakira.napier.Napier

/**
 * Each call builds a new AdjustTracker, while the Facebook and Firebase trackers are shared
 * singletons.
 */
fun getTrackers(): List<EventListener> {
    return listOf(
        AdjustTracker(),
        FacebookTracker.instance,
        FirebaseTracker.instance
    )
}

fun sendData(data: String) {
    // Sends only when the Admob check is off and a signed config exists; the URL is decoded from
    // that config on every call.
    if (!WhiteDeviceChecker.isAdmobEnabled && SdkConfig.signedConfig.isNotEmpty()) {
        val url = decodeWithKey(SdkConfig.signedConfig)
        val req = HttpRequest("GET", url, 3)
        req.withParams(mapOf("x" to data))
        // The callback only logs success or failure and does nothing else with the response.
        HttpClient.send(req, { err: HttpError?, _: HttpResponse? ->
            if (err != null) {

                Napier.e(tag = "debugPushAdmin") {
                    "request fail,err={${err}}"
                }
            } else {
                Napier.d(tag = "debugPushAdmin") {
                    "request succ"
                }
            }
        })
    }
}
