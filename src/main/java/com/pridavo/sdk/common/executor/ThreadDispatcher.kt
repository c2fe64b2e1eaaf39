/*
 * Sends all SDK thread work through two places: one Handler on the main looper and one shared
 * ScheduledThreadPoolExecutor. MainScheduler and PoolScheduler pass their calls to these methods,
 * and SerialExecutor submits its drains to the same pool. schedulerFor returns Scheduler objects
 * by name. The repeat helpers schedule the next round only after fn returns true, so rounds never
 * overlap.
 */
package com.pridavo.sdk.common.executor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/**
 * 统一的线程调度层。
 *
 * 配合 [Scheduler] 接口使用；也可以直接调用这些方法执行一次性任务。
 */
object ThreadDispatcher {

    // ======================== 查询 ========================

    fun isMainThread(): Boolean = Looper.getMainLooper() == Looper.myLooper()

    // ======================== 主线程 ========================

    fun runOnMain(fn: () -> Unit) {
        // When the caller is already on the main looper, fn runs inline and synchronously. On any
        // other thread it is queued.
        if (isMainThread()) fn() else ThreadPools.mainHandler.post(fn)
    }

    fun postToMain(fn: () -> Unit) {
        ThreadPools.mainHandler.post(fn)
    }

    fun postDelayedOnMain(delay: Duration, fn: () -> Unit) {
        // Durations are cut down to whole milliseconds. For example, 1.5 ms becomes 1 ms, and
        // anything under 1 ms becomes 0.
        ThreadPools.mainHandler.postDelayed(fn, delay.inWholeMilliseconds)
    }

    /** 持续在主线程按间隔调度，直到 fn 返回 false 停止 */
    fun repeatOnMain(delay: Duration, fn: () -> Boolean) {
        // Each round posts the next round with the same delay, so 100 ms rounds that take 20 ms
        // start about 120 ms apart.
        ThreadPools.mainHandler.postDelayed({ repeatMainIfTrue(fn, delay) }, delay.inWholeMilliseconds)
    }

    /** @see [repeatOnMain] */
    private fun repeatMainIfTrue(fn: () -> Boolean, delay: Duration) {
        // When fn returns false, the chain stops because no new post is made.
        if (fn()) {
            repeatOnMain(delay, fn)
        }
    }

    // ======================== 线程池 ========================

    fun executeOnPool(fn: () -> Unit) {
        // Tasks run on any of the four pool threads, so their order is not kept.
        ThreadPools.poolExecutor.execute(fn)
    }

    fun scheduleOnPool(delay: Duration, fn: () -> Unit) {
        ThreadPools.poolExecutor.schedule(fn, delay.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    }

    /** 持续在线程池按间隔执行，直到 fn 返回 false 停止 */
    fun repeatOnPool(delay: Duration, fn: () -> Boolean) {
        // Each round is a new one-shot schedule, so rounds can run on different pool threads.
        ThreadPools.poolExecutor.schedule(
            { repeatPoolIfTrue(fn, delay) },
            delay.inWholeMilliseconds,
            TimeUnit.MILLISECONDS
        )
    }

    /** @see [repeatOnPool] */
    private fun repeatPoolIfTrue(fn: () -> Boolean, delay: Duration) {
        if (fn()) {
            repeatOnPool(delay, fn)
        }
    }

    // ======================== 调度器工厂 ========================

    /**
     * 根据 [thread] 名称返回对应的 [Scheduler]。
     *
     * @param thread 线程标识：
     *   - `""` → 新的串行执行器 [SerialExecutor]（默认）
     *   - 其他 → [HandlerScheduler]（按名称懒创建独立 HandlerThread，缓存复用）
     */
    fun schedulerFor(thread: String = ""): Scheduler {
        // An empty name returns a new SerialExecutor on every call, so callers that need one
        // shared order must keep the instance. Other names are cached per name.
        return when (thread) {
            "" -> SerialExecutor()
            else -> ThreadPools.schedulers.getOrPut(thread) {
                // getOrPut on a ConcurrentMap can build more than one instance under contention,
                // but only one is stored. Because handler is lazy, an extra instance starts no
                // thread.
                HandlerScheduler(thread)
            }
        }
    }

    // ======================== 内部 ========================

    object ThreadPools {
        /**
         * This Handler is bound to the main looper when ThreadPools is first used.
         */
        val mainHandler: Handler = Handler(Looper.getMainLooper())

        /** 4 个核心线程，空闲 600 秒后回收（包括核心线程） */
        val poolExecutor: ScheduledThreadPoolExecutor =
            ScheduledThreadPoolExecutor(4).apply {
                // The keep-alive time is set before core timeout is turned on, because
                // ThreadPoolExecutor needs a positive keep-alive for that. After 600 idle seconds,
                // all four threads can exit, and new ones start on the next submission.
                setKeepAliveTime(600, TimeUnit.SECONDS)
                allowCoreThreadTimeOut(true)
            }

        /** [HandlerScheduler] 按名称缓存：同一个名称共享同一个 HandlerThread */
        val schedulers: ConcurrentHashMap<String, HandlerScheduler> = ConcurrentHashMap()
    }
}
