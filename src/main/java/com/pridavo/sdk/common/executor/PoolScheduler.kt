/*
 * A Scheduler that passes each call on to ThreadDispatcher's shared pool methods. get() returns
 * one instance, which is created lazily on the first call.
 */
package com.pridavo.sdk.common.executor

import kotlin.time.Duration

/**
 * 线程池调度器。接口说明看 [Scheduler] 接口文档
 * [lazyInstance] 确保运行时只存在一个实例对象
 */
class PoolScheduler private constructor() : Scheduler {
    companion object {
        private val lazyInstance = lazy { PoolScheduler() }
        fun get() = lazyInstance.value
    }

    /**
     * Tasks go straight to the four-thread pool, so separate posts can run at the same time and in
     * any order.
     */
    override fun post(fn: () -> Unit) {
        ThreadDispatcher.executeOnPool(fn)
    }

    override fun postDelayed(delay: Duration, fn: () -> Unit) {
        ThreadDispatcher.scheduleOnPool(delay, fn)
    }

    override fun repeatWhile(delay: Duration, fn: () -> Boolean) {
        ThreadDispatcher.repeatOnPool(delay, fn)
    }
}
