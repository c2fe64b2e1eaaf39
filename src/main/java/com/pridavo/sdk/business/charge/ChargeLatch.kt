/*
 * Pairs an integer id with an atomic boolean flag that starts false.
 */
package com.pridavo.sdk.business.charge

import kotlinx.atomicfu.atomic

internal class ChargeLatch(val id: Int) {
    val done = atomic(false)
}
