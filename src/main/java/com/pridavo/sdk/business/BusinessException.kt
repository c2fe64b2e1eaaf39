package com.pridavo.sdk.business

import com.pridavo.sdk.common.event.EventException

/**
 * A failure that carries the [ResultCode] to report to the game.
 */
class BusinessException(
    val resultCode: ResultCode,
    message: String? = null,
    cause: Throwable? = null
) : EventException(resultCode.ordinal, message, cause)
