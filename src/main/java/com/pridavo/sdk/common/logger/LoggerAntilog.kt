package com.pridavo.sdk.common.logger

import android.util.Log
import com.pridavo.sdk.common.ExceptionReporter
import io.github.aakira.napier.Antilog
import io.github.aakira.napier.LogLevel

/**
 * Writes Napier lines to logcat. With ExceptionReporter.enableLog, warnings and errors are also
 * sent to the error handler's onMessage (the remote log).
 */
class LoggerAntilog : Antilog() {

    override fun performLog(priority: LogLevel, tag: String?, throwable: Throwable?, message: String?) {
        val t = tag ?: "stardust"
        val line = buildString {
            if (message != null) append(message)
            if (throwable != null) {
                if (isNotEmpty()) append('\n')
                append(Log.getStackTraceString(throwable))
            }
        }
        when (priority) {
            LogLevel.VERBOSE -> Log.v(t, line)
            LogLevel.DEBUG -> Log.d(t, line)
            LogLevel.INFO -> Log.i(t, line)
            LogLevel.WARNING -> Log.w(t, line)
            LogLevel.ERROR -> Log.e(t, line)
            LogLevel.ASSERT -> Log.wtf(t, line)
        }
        if (ExceptionReporter.enableLog && priority >= LogLevel.WARNING && !sending.get()) {
            // A line logged while sending is not sent again.
            sending.set(true)
            try {
                ExceptionReporter.onMessage("$priority,$t,$line")
            } finally {
                sending.set(false)
            }
        }
    }

    companion object {
        private val sending = ThreadLocal.withInitial { false }
    }
}
