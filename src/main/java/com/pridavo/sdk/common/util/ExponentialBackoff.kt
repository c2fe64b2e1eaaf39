/*
 * Counts attempts and yields delays that double on each call up to a cap, and reset starts the
 * count over.
 */
package com.pridavo.sdk.common.util

import kotlin.math.min
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class ExponentialBackoff(private val maxExponent: Int = 6) {
  var attempts = 0
    private set

  fun nextDelay(): Duration {
    attempts++
    val exponent = min(maxExponent, attempts)
    // With the default cap of 6, the delays run 2, 4, 8, 16, 32 and 64 seconds, then stay at 64.
    return 2.0.pow(exponent).toDuration(DurationUnit.SECONDS)
  }

  fun reset() {
    attempts = 0
  }
}
