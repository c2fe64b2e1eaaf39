/*
 * Tracks how many activities are started, to tell when the app moves between foreground and
 * background, and pauses or resumes a periodic push heartbeat to match. When the count reaches
 * zero, a "stop" event is reported and the heartbeat schedule is cancelled off the calling thread.
 * On the next start, the start flow runs again and a fixed-rate heartbeat is scheduled on the
 * shared pool. Scheduling and cancelling both lock the one HeartBeatState, which keeps the
 * remaining delay so that a restart continues the previous cadence.
 */
package com.pridavo.sdk.business.init

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.executor.ThreadDispatcher
import io.github.aakira.napier.Napier
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.atomicfu.atomic

internal class PushHeartBeatLifecycle : Application.ActivityLifecycleCallbacks {

    /**
     * Started-but-not-stopped activities; zero or less means background.
     */
    private var activityCount = 0
    // 使用 atomicfu 的 AtomicBoolean 实现线程安全的状态管理
    private val heartBeatStopped = atomic(false)
    
    // 使用 ScheduledFuture 来管理调度任务，这样可以在取消后重新启动
    // 必须同步注册和取消操作，防止多个任务同时存在
    private data class HeartBeatState(
        @Volatile var future: ScheduledFuture<*>? = null,
        var initialDelay: Long = 60L
    ) {
        fun assignFuture(future: ScheduledFuture<*>) {
            this.future = future
            this.initialDelay = 60L
        }

        // Clearing the future lets startPushHeartBeat schedule again; a non-positive delay falls
        // back to 60 seconds.
        fun resetWithDelay(delay: Long) {
            this.future = null
            this.initialDelay = if (delay > 0) delay else 60L
        }
    }

    private val heartBeatState = HeartBeatState()

    fun startPushHeartBeat() {
        // Unlocked fast path on the volatile future; the locked re-check below stops two schedules
        // from existing at once.
        if (heartBeatState.future != null) {
            return
        }
        synchronized(heartBeatState) {
            if (heartBeatState.future != null) {
                return
            }
            // If the heartbeat was stopped with 25 seconds left, the first heartbeat after a
            // restart comes 25 seconds later, then every HEARTBEAT_INTERVAL_SECONDS.
            val delaySeconds = heartBeatState.initialDelay
            Napier.d { "startPushHeartBeat - initialDelay=$delaySeconds" }
            val future = ThreadDispatcher.ThreadPools.poolExecutor.scheduleAtFixedRate({
                InitReporter.sendHeartbeat()
            }, delaySeconds, InitReporter.HEARTBEAT_INTERVAL_SECONDS, TimeUnit.SECONDS)
            heartBeatState.assignFuture(future)
        }
    }

    fun startPushHeartBeatAsync() {
        ThreadDispatcher.executeOnPool {
            Napier.d { "startPushHeartBeatAsync" }
            startPushHeartBeat()
        }
    }

    fun stopPushHeartBeat() {
        ThreadDispatcher.executeOnPool {
            // 在 pool 线程中执行停止操作
            Napier.d { "stopPushHeartBeatAsync" }

            synchronized(heartBeatState) {
                val future = heartBeatState.future
                if (future != null) {
                    // Passing false lets a heartbeat already running finish instead of
                    // interrupting it.
                    val cancelled = future.cancel(false)
                    if (cancelled) {
                        val delay = future.getDelay(TimeUnit.SECONDS)
                        if (delay <= 0) {
                            // 上次发送已经超时，停止时立刻发送一次
                            InitReporter.sendHeartbeat()
                        }
                        heartBeatState.resetWithDelay(delay)
                    } else {
                        // The cancel failed because the task had already completed or been
                        // cancelled, so a restart uses the default 60 seconds.
                        heartBeatState.resetWithDelay(0)
                    }
                }
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {
        activityCount++

        if (activityCount > 0) {
            // heartBeatStopped starts false, so only a start that follows a background transition
            // re-runs the flow; the very first start does not.
            if (heartBeatStopped.compareAndSet(true, false)) {
                InitReporter.startFlow(true)
                startPushHeartBeatAsync()
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        activityCount--

        if (activityCount <= 0) {
            // Only the first transition to background reports "stop"; further stops are ignored
            // until a start resets the flag.
            if (heartBeatStopped.compareAndSet(false, true)) {
                ServerConfig.pushClient.reportEvent("stop", mapOf())
                stopPushHeartBeat()
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // 不需要处理
    }

    override fun onActivityResumed(activity: Activity) {
        // 不需要处理
    }

    override fun onActivityPaused(activity: Activity) {
        // 不需要处理
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // 不需要处理
    }

    override fun onActivityDestroyed(activity: Activity) {
        // 不需要处理
    }

    companion object {
        // 使用 lazy 实现线程安全的单例（JVM 环境下 lazy 默认线程安全）
        private val instanceLazy = lazy { PushHeartBeatLifecycle() }

        fun getInstance(): PushHeartBeatLifecycle {
            return instanceLazy.value
        }
    }
}
