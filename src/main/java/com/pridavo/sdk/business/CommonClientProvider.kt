package com.pridavo.sdk.business

import com.pridavo.sdk.common.http.HttpClient2

/**
 * Always uses defaultRegion, whatever region the app config names.
 */
object CommonClientProvider : () -> HttpClient2 {
    override fun invoke(): HttpClient2 {
        return HttpClient2("common", ServerConfig.domain, ServerConfig.appConfig.defaultRegion)
    }
}
