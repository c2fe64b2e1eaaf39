/*
 * Builds the "common" ServerGroup from ServerConfig's domain and the app config's default region;
 * SessionCounters wraps it in a lazy.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.http.ServerGroup

object CommonClientProvider : () -> ServerGroup {
    override fun invoke(): ServerGroup {
        return ServerGroup("common", ServerConfig.domain, ServerConfig.appConfig.defaultRegion)
    }
}
