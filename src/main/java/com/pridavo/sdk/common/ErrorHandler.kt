package com.pridavo.sdk.common

/**
 * Receives what ExceptionReporter forwards: exceptions and remote log lines.
 */
interface ErrorHandler {
    fun onError(t: Throwable)

    fun onMessage(msg: String)
}
