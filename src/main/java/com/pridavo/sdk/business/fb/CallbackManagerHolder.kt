/*
 * Keeps one lazily created Facebook CallbackManager shared by the login and share code, and
 * forwards activity results to it so that their registered callbacks fire.
 */
package com.pridavo.sdk.business.fb

import com.facebook.CallbackManager
import com.pridavo.sdk.business.ActivityResultData
import com.pridavo.sdk.common.ExceptionReporter

/**
 * 需要在onActivityResult 中主动调用
 */
object CallbackManagerHolder {
    @Volatile
    private var callbackManager: CallbackManager? = null

    /**
     * Does nothing if the manager was never created, and any exception from the SDK is reported
     * instead of being rethrown.
     */
    fun handleActivityResult(activityResultData: ActivityResultData) {
        callbackManager?.let {
            try {
                it.onActivityResult(activityResultData.requestCode, activityResultData.resultCode, activityResultData.intent)
            } catch (e: Throwable) {
                ExceptionReporter.reportException(e)
            }
        }
    }

    val CallbackManager: CallbackManager
        get() {
            if (callbackManager == null) {
                // Double-checked locking on the volatile field stops concurrent first reads from
                // creating two managers.
                synchronized(this) {
                    if (callbackManager == null) {
                        callbackManager = com.facebook.CallbackManager.Factory.create()
                    }
                }
            }
            return callbackManager!!
        }
}
