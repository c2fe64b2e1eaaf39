/*
 * A Scheduler for the main thread that passes each call on to ThreadDispatcher's main-handler
 * methods. get() returns one shared instance, which is created on the first call.
 */
package com.pridavo.sdk.common.executor

import kotlin.time.Duration

/**
 * 主线程调度器。接口说明看 [Scheduler] 接口文档
 * [lazyInstance] 确保运行时只存在一个实例对象
 */
class MainScheduler private constructor() : Scheduler {
    companion object {
        private val lazyInstance = lazy { MainScheduler() }
        fun get() = lazyInstance.value
    }

    override fun post(fn: () -> Unit) {
        // This always queues fn, even when called on the main thread, so fn runs after the current
        // message.
        ThreadDispatcher.postToMain(fn)
    }

    override fun postDelayed(delay: Duration, fn: () -> Unit) {
        ThreadDispatcher.postDelayedOnMain(delay, fn)
    }

    override fun repeatWhile(delay: Duration, fn: () -> Boolean) {
        ThreadDispatcher.repeatOnMain(delay, fn)
    }
}
