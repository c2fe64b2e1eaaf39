package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.NetworkConfig
import kotlinx.atomicfu.AtomicRef

/**
 * Builds "<protocol>://[<region>-]<domain><path>". postRedirectRegion stores the region the server
 * redirects to, so later URLs use it.
 */
open class HttpRedirectPolicy(val domain: AtomicRef<String>, region: String?) {

    @Volatile
    var region: String? = region

    fun buildUrl(path: String): String {
        val r = region
        return if (r.isNullOrEmpty()) {
            "${NetworkConfig.protocol}://${domain.value}$path"
        } else {
            "${NetworkConfig.protocol}://$r-${domain.value}$path"
        }
    }
}
