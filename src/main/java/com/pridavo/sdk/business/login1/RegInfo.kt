/*
 * Holds a uid's registration time and whether the user counts as new. loadRegInfo fills in a
 * missing time or newness from KVStore, which must be set up first, or the !! calls throw.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.common.storage.KVStore

data class RegInfo(
    val timeMillis: Long,
    val isClientTime: Boolean,
    val isNew: Boolean?
) {

    fun isWithinDays(days: Int): Boolean {
        // For 7 days the limit is 604,800,000 ms. A timestamp in the future always counts as
        // within range.
        return System.currentTimeMillis() - timeMillis <= days * 86400 * 1000L
    }

    fun loadRegInfo(uid: String): RegInfo {
        // A non-positive time means none was given, so the time stored for this uid is used. A
        // stored 0 counts as none, and then the current time is saved.
        if (timeMillis <= 0) {
            val regTimeKey = StorageKeys.regTimeKey(uid)
            var existedTime = KVStore.instance!!.getLong(regTimeKey)
            var isNew = false
            if (existedTime == 0L) {
                isNew = true
                existedTime = System.currentTimeMillis()
                KVStore.instance!!.put(regTimeKey, existedTime)
            }
            return RegInfo(existedTime, isClientTime = true, isNew = isNew)
        } else if (isNew == null) {
            val isNewKey = StorageKeys.existedKey(uid)
            val isExisted = KVStore.instance!!.contains(isNewKey)
            var isNew = !isExisted
            if (!isExisted) {
                KVStore.instance!!.put(isNewKey, true)
            }
            return RegInfo(timeMillis, isClientTime, isNew)
        }
        return this
    }

    override fun toString() = "RegInfo(time=$timeMillis, isClientTime=$isClientTime, new=$isNew)"
}
