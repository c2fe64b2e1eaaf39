package com.pridavo.sdk.common.http

import kotlinx.atomicfu.AtomicRef

/**
 * A named redirect policy shared by the requests of one server group ("common", "app").
 */
class ServerGroup(val name: String, domain: AtomicRef<String>, region: String) :
    HttpRedirectPolicy(domain, region) {

    fun isCnRegion(code: String?): Boolean {
        return code == "cn"
    }

    // Profile fields from the server are taken over only for the cn region.
    fun shouldUpdateRegion(region: String?): Boolean {
        return isCnRegion(region)
    }
}
