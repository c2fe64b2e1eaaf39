/*
 * Defines string codes for ad kinds, maps platform names to numeric codes, and builds ad ids from
 * ServerConfig.startTimeMillis plus a counter.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.ServerConfig
import kotlinx.atomicfu.atomic

object AdCodes {
    const val KIND_APP_OPEN = "1"

    const val KIND_INTERSTITIAL = "3"

    const val KIND_BANNER = "4"

    const val KIND_REWARDED_VIDEO = "6"

    /**
     * Matching is exact and case-sensitive, so null or any unlisted name gives 5.
     */
    fun platformCode(first: String?): Int {
        return when (first) {
            "huawei" -> 6
            "topon" -> 12
            "admob" -> 7
            "bigo" -> 10
            else -> 5
        }
    }

    private val counter = atomic(0)

    /**
     * getAndIncrement returns the value before incrementing, so the first id ends in "_0" and
     * concurrent callers never share a suffix.
     */
    fun nextId(): String {
        return ServerConfig.startTimeMillis.toString() + "_" +counter.getAndIncrement().toString()
    }
}
