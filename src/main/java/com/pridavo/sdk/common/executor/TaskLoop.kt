package com.pridavo.sdk.common.executor

import kotlinx.atomicfu.atomic
import kotlin.time.Duration

/**
 * 通用带延迟循环的定时任务执行器。
 *
 * 以 [Scheduler] 为执行基础设施（handler 或线程池），
 * 通过 [task] 返回的状态码决定下轮行为：
 *
 *   - [STATE_PENDING] (1) → 本轮结束；若执行期间又调用了 [start]，延迟后再执行一次，否则停止
 *   - [STATE_REPEAT]  (2) → 延迟后执行下次
 *   - [STATE_IMMEDIATE] (3) → 立即再排入队列执行下次
 *   - null 或其他值 → 不再调度
 */
open class TaskLoop(
    private val delay: Duration,
    private val scheduler: Scheduler,
    private val task: () -> Int?,
) {
    /**
     * 0 means no run is queued or running; 1 means one is; above 1 counts start calls made during
     * a run.
     */
    private val pendingCount = atomic(0)

    companion object {
        /** 本轮结束，仅当期间有新的 start 调用时延迟后再执行 */
        const val STATE_PENDING = 1

        /** 延迟后继续下轮 */
        const val STATE_REPEAT = 2

        /** 不经延迟，立即再排入队列执行下轮 */
        const val STATE_IMMEDIATE = 3
    }

    /**
     * 启动执行。执行未结束时的重复调用会被合并。
     * [delayed] 为 true 时首次执行前先等待 delay，为 false 时直接排入队列。
     */
    fun start(delayed: Boolean = false) {
        // Only the call that lifts the count from 0 queues a run; later calls only add to the
        // count.
        if (pendingCount.getAndIncrement() == 0) {
            // 该定时任务仅当非 pending 状态时才能排入执行队列
            // 由 pending 状态还原至非 pending 状态是后置操作, 同时会判断是否有 pending, 决定是否再排入执行队列
            if (delayed) {
                scheduler.postDelayed(delay) { doTask() }
            } else {
                scheduler.post { doTask() }
            }
        }
    }

    fun dispatchState(state: Int) {
        when (state) {
            STATE_PENDING -> {
                // 任务后置状态设置失败, 即存在其他线程执行了 start 使计数 +1
                if (!pendingCount.compareAndSet(1, 0)) {
                    scheduler.postDelayed(delay) { doTask() }
                }
            }

            STATE_REPEAT -> scheduler.postDelayed(delay) { doTask() }

            STATE_IMMEDIATE -> scheduler.post { doTask() }
        }
    }

    private fun doTask() {
        // 无论任何执行状态, 开始前重置状态为未完成
        pendingCount.value = 1
        // A null or unknown result, and both REPEAT and IMMEDIATE, leave the count non-zero, so
        // start does nothing until a PENDING round resets it.
        task()?.let { dispatchState(it) }
    }
}
