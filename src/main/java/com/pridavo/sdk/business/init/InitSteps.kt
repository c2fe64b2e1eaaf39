package com.pridavo.sdk.business.init

import com.pridavo.sdk.Bootstrapper
import com.pridavo.sdk.common.ExceptionReporter
import io.github.aakira.napier.Napier

/**
 * Init 阶段的工具步骤
 */
object InitSteps {
    /** 检查原生库是否可用，结果为 0 时上报异常 */
    fun checkNative() {
        try {
            val value = Bootstrapper.e()
            Napier.i { "native check=$value" }
            // A zero result is thrown so it is reported the same way as a failure inside Bootstrapper.e().
            if (value == 0) {
                throw Exception("native check=0")
            }
        } catch (t: Throwable) {
            // Every Throwable stops here, so the caller never sees a failure.
            ExceptionReporter.instance.reportException(t)
        }
    }

    /** 启动推送心跳 */
    fun startInitTasks() {
        PushHeartBeatLifecycle.getInstance().startPushHeartBeat()
    }
}
