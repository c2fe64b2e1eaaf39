/*
 * Wraps Napier in a per-class logger whose tag defaults to the class's simple name. It offers four
 * levels and several short aliases that forward to them. The two top-level functions log with no
 * tag of their own.
 */
package com.pridavo.sdk.common.logger

import io.github.aakira.napier.Napier
import kotlin.reflect.KClass

/**
 * Napier with the class's simple name as the default tag.
 */
class Logger2(kclass: KClass<*>) {

    /**
     * Anonymous classes have no simple name, so they fall back to "Logger2".
     */
    val name: String = kclass.simpleName ?: "Logger2"

    fun debug(throwable: Throwable? = null, tag: String? = null, message: () -> String) {
        // The message is handed to Napier as a lambda rather than built here; an explicit tag
        // overrides the class name.
        Napier.d(message = message, throwable = throwable, tag = tag ?: name)
    }

    fun info(throwable: Throwable? = null, tag: String? = null, message: () -> String) {
        Napier.i(message = message, throwable = throwable, tag = tag ?: name)
    }

    fun warn(throwable: Throwable? = null, tag: String? = null, message: () -> String) {
        Napier.w(message = message, throwable = throwable, tag = tag ?: name)
    }

    fun error(throwable: Throwable? = null, tag: String? = null, message: () -> String) {
        Napier.e(message = message, throwable = throwable, tag = tag ?: name)
    }

    fun d(throwable: Throwable? = null, tag: String? = null, message: () -> String) {
        debug(throwable, tag, message)
    }

    /**
     * The only form that takes a ready string; it always uses the default tag and no throwable.
     */
    fun d(message: String) {
        Napier.d(message, tag = name)
    }

    fun i(throwable: Throwable? = null, tag: String? = null, message: () -> String) {
        info(throwable, tag, message)
    }

    /**
     * log writes at info level, and logThrowable writes at error level.
     */
    fun log(throwable: Throwable? = null, tag: String? = null, message: () -> String) {
        info(throwable, tag, message)
    }

    fun logThrowable(throwable: Throwable? = null, tag: String? = null, message: () -> String) {
        error(throwable, tag, message)
    }
}

// Top-level forms without a logger; the tag is left to Napier.
fun debug(message: () -> String) {
    Napier.d(message = message)
}

fun info(message: () -> String) {
    Napier.i(message = message)
}
