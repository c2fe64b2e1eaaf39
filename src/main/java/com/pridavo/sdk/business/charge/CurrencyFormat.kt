package com.pridavo.sdk.business.charge

import java.math.BigDecimal

/**
 * With the default divisor, 1234567 gives 1.234567, which formats as "1.23".
 */
fun formatAmount(amount: Long, divisor: Int = 1000000): String {
    return BigDecimal.valueOf(amount.toDouble() / divisor)
        .setScale(2, BigDecimal.ROUND_HALF_UP).toString()
}
