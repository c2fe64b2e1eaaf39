/*
 * Runs tasks one after another on the shared pool. enqueue adds a task and submits this object
 * only when no drain is scheduled, and run then drains the queue. The scheduled flag and the lock
 * together keep at most one drain active while tasks remain.
 */
package com.pridavo.sdk.common.executor

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlin.concurrent.write
import kotlin.time.Duration

/**
 * 串行执行器。接口说明看 [Scheduler] 接口文档
 *
 * 基于线程池的串行化队列，保证同一实例提交的 task 按提交顺序依次执行
 */
class SerialExecutor : Scheduler, Runnable {

    companion object {
        private const val MAX_BATCH =
            5 // 单次 run 最多执行的任务数，超出后重新提交到线程池
    }

    private val queue = LinkedBlockingQueue<Runnable>()
    private val scheduled = AtomicBoolean(false) // 是否已提交到线程池

    // enqueue 持读锁（可并发入队），run 持写锁，使判空与重置 scheduled 不与入队交错
    private val rwLock = ReentrantReadWriteLock()

    /**
     * enqueue holds the read lock while it adds the task and checks the flag. run's empty check
     * therefore either sees the new task, or has already cleared scheduled so that this call
     * submits a new drain.
     */
    private fun enqueue(runnable: Runnable) {
        rwLock.readLock().withLock {
            queue.add(runnable)
            if (scheduled.compareAndSet(false, true)) {
                ThreadDispatcher.ThreadPools.poolExecutor.execute(this)
            }
        }
    }

    /*
     * ================================================
     * 线程池调度实现
     * ================================================
     */

    override fun run() {
        // With 7 queued tasks, passes 1 to 5 poll and run tasks. On pass 6, ++batch becomes 6, so
        // this drain resubmits itself with scheduled still true and returns. The next drain runs
        // the last 2.
        var batch = 0
        while (true) {
            val runnable = rwLock.write {
                if (queue.isEmpty()) {
                    scheduled.set(false) // 清空后，标记可重新调度
                    null
                } else if (++batch <= MAX_BATCH) {
                    queue.poll()
                } else {
                    ThreadDispatcher.ThreadPools.poolExecutor.execute(this)
                    null
                }
            } ?: return
            // The task runs outside the lock, so a long task does not block enqueue.
            runnable.run()
        }
    }

    override fun post(fn: () -> Unit) {
        enqueue {
            fn()
        }
    }

    override fun postDelayed(delay: Duration, fn: () -> Unit) {
        // The delay runs on the pool timer and only then is fn queued. Its order among other tasks
        // is set by when the delay ends.
        ThreadDispatcher.scheduleOnPool(delay) { post(fn) }
    }

    override fun repeatWhile(
        delay: Duration,
        fn: () -> Boolean,
    ) {
        // Each round is queued only after its delay ends, and the next round is armed only when fn
        // returns true.
        ThreadDispatcher.scheduleOnPool(delay) {
            enqueue {
                if (fn()) {
                    repeatWhile(delay, fn)
                }
            }
        }
    }
}
