/*
 * Runs tasks on one dedicated daemon HandlerThread, which is created and started the first time
 * handler is used. All three methods queue work on that thread's looper, so tasks run one at a
 * time. In repeatWhile, a round that returns true posts the next round, so the interval starts
 * when each round ends.
 */
package com.pridavo.sdk.common.executor

import android.os.Handler
import android.os.HandlerThread
import com.pridavo.sdk.common.SdkConfig
import kotlin.time.Duration

/**
 * 基于独立 HandlerThread 的调度器。
 * 接口说明看 [Scheduler] 接口文档
 */
class HandlerScheduler(val name: String) : Scheduler {
    val handler by lazy {
        val handlerThread = HandlerThread(SdkConfig.sdkName + "#handler#$name").apply {
            isDaemon = true
            start()
        }
        Handler(handlerThread.looper)
    }

    override fun post(fn: () -> Unit) {
        handler.post(fn)
    }

    override fun postDelayed(delay: Duration, fn: () -> Unit) {
        handler.postDelayed(fn, delay.inWholeMilliseconds)
    }

    override fun repeatWhile(delay: Duration, fn: () -> Boolean) {
        handler.postDelayed({
            if (fn()) {
                repeatWhile(delay, fn)
            }
        }, delay.inWholeMilliseconds)
    }
}
