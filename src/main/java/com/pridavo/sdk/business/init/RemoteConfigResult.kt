/*
 * Pairs an integer status with a throttle end time, defaulting to zero.
 */
package com.pridavo.sdk.business.init

data class RemoteConfigResult(
    val status: Int,
    val throttleEndTimeMillis: Long = 0L,
)
