package com.pridavo.sdk.common

import io.github.aakira.napier.Napier

object ExceptionReporter {

    val instance: ExceptionReporter get() = this

    @Volatile
    private var handler: ErrorHandler? = null

    // Turns an event index into a readable name for logs.
    @Volatile
    var eventNameProvider: ((Int) -> String?)? = null

    // Turns a result code into the message handed to callbacks.
    @Volatile
    var messageProvider: ((Int) -> String?)? = null

    // When set, log lines are also sent to the handler's onMessage.
    @Volatile
    var enableLog: Boolean = false

    fun setHandler(h: ErrorHandler) {
        handler = h
    }

    /**
     * log false is for callers that have already logged the throwable. Before a handler is set
     * the throwable is only logged.
     */
    fun reportException(t: Throwable, log: Boolean = true) {
        if (log) {
            Napier.e(t, tag = "ExceptionReporter") { "reportException" }
        }
        try {
            handler?.onError(t)
        } catch (e: Throwable) {
            Napier.e(e, tag = "ExceptionReporter") { "onError fail" }
        }
    }

    fun onMessage(msg: String) {
        try {
            handler?.onMessage(msg)
        } catch (e: Throwable) {
            Napier.e(e, tag = "ExceptionReporter") { "onMessage fail" }
        }
    }

    fun resolveName(id: Int): String? {
        return eventNameProvider?.invoke(id) ?: id.toString()
    }

    fun resolveMessage(code: Int): String {
        return messageProvider?.invoke(code) ?: code.toString()
    }
}
