/*
 * A device session that can be stored and rebuilt: save writes toString to the device session key,
 * and setInfo saves each time region info changes. Name, photo and tags are always empty, and the
 * region reads as nulls until setInfo is called.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.common.storage.KVStore

internal class UserSession(private val userId: String, val timestamp: Long, val isFresh: Boolean) : LoginUser {
    private var info: RegionInfo? = null

    override fun getUserId(): String = userId

    override fun getLoginInfo() = RegInfo(timestamp, true, isFresh)

    override fun getTags(): List<String> = listOf()

    override fun getRegionInfo(): RegionInfo = info ?: RegionInfo(null, null)

    override fun getName(): String = ""

    override fun getPhoto(): String = ""

    override fun setInfo(info: RegionInfo) {
        this.info = info
        save()
    }

    fun save() {
        KVStore.instance!!.putString(StorageKeys.deviceSession,toString())
    }

    /**
     * Missing region parts become empty, so user u1 at time 5 with no info is stored as "5^u1^^".
     */
    override fun toString() = "$timestamp^$userId^${info?.region.orEmpty()}^${info?.country.orEmpty()}"
}
