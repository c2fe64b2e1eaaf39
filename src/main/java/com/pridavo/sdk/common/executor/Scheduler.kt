package com.pridavo.sdk.common.executor

import kotlin.time.Duration

/**
 * 线程调度抽象：描述任务应该在哪里执行。
 *
 * 实现：
 * - 串行执行器 → [SerialExecutor]（有序保证）
 * - 主线程 → [MainScheduler]
 * - HandlerThread → [HandlerScheduler]
 * - 线程池 → [PoolScheduler]
 *
 * 新增调度策略只需实现此接口，不需要改 TaskLoop。
 */
interface Scheduler {
    /** 在调度线程执行 fn */
    fun post(fn: () -> Unit)

    /** 延迟后在调度线程执行 fn */
    fun postDelayed(delay: Duration, fn: () -> Unit)

    /** 按间隔持续执行，fn 返回 false 时停止 */
    fun repeatWhile(delay: Duration, fn: () -> Boolean)
}
