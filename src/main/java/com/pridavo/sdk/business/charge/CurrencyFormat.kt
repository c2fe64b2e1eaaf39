/*
 * Divides amount by divisor with half-up rounding to two decimals, so 1235000 gives "1.24".
 */
package com.pridavo.sdk.business.charge

import java.math.BigDecimal
import java.math.RoundingMode

fun formatAmount(amount: Long, divisor: Int = 1000000): String {
    return BigDecimal.valueOf(amount)
        .divide(BigDecimal.valueOf(divisor.toLong()), 2, RoundingMode.HALF_UP).toString()
}
