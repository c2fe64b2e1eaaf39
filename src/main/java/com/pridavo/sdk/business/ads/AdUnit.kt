package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.ServerConfig

class AdUnit(private val adType: String, private val id: String = AdCodes.nextId()) : AdDescriptor{
    override fun getId(): String {
        return id
    }

    override fun getAdType(): String {
        return adType
    }

    /**
     * Missing ids become empty fields, so positions hold: did "d1", nothing else set, id "u7"
     * gives "d1^^^^u7".
     */
    fun getCacheKey(): String {
        val pids = mutableListOf<String>()
        pids.add(ServerConfig.DeviceInfo.did)
        pids.add(ServerConfig.DeviceInfo.faid ?: "")
        pids.add(ServerConfig.DeviceInfo.oaid ?: "")
        pids.add(ServerConfig.loginManager.userId?:"")
        pids.add(id)
        return pids.joinToString("^")
    }
}
