/*
 * Describes an ad request by type and id. cacheKey joins the device ids, the user id and the ad id
 * with "^", and puts empty strings in place of missing values so every field keeps its position.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.ServerConfig

class AdUnit(override val adType: String, override val id: String = AdCodes.nextId()) : AdDescriptor{

    val cacheKey: String get() {
        val pids = mutableListOf<String>()
        pids.add(ServerConfig.deviceInfo.did)
        pids.add(ServerConfig.deviceInfo.faid ?: "")
        pids.add(ServerConfig.deviceInfo.oaid ?: "")
        pids.add(ServerConfig.loginManager.getUid()?:"")
        pids.add(id)
        return pids.joinToString("^")
    }
}
