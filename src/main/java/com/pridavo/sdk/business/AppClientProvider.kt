package com.pridavo.sdk.business

import com.pridavo.sdk.common.http.HttpClient2

/**
 * Built with appConfig.region, unlike the common client.
 */
object AppClientProvider : () -> HttpClient2 {
    override fun invoke(): HttpClient2 {
        return HttpClient2("app", ServerConfig.domain, ServerConfig.appConfig.region)
    }
}
