/*
 * Builds the "app" ServerGroup from ServerConfig's domain and the app config's region.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.http.ServerGroup

object AppClientProvider : () -> ServerGroup {
    override fun invoke(): ServerGroup {
        return ServerGroup("app", ServerConfig.domain, ServerConfig.appConfig.region)
    }
}
