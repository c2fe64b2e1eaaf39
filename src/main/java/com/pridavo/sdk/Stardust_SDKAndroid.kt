package com.pridavo.sdk

import android.app.Activity
import android.content.Intent
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ActivityResultData
import com.pridavo.sdk.business.LifecycleEventIds
import com.pridavo.sdk.business.UiHelper
import com.pridavo.sdk.business.init.InitManager
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.helper.dialog.ExitDialog

object Stardust_SDKAndroid {
    /**
     * First access to this object runs Stardust_SDK.initialize(), so every forwarded lifecycle
     * call comes after SDK setup.
     */
    init {
        Stardust_SDK.initialize()
    }

    @JvmStatic
    fun onCreate(activity: Activity) {
        sendAsync(EventType.OnCreate.ordinal, activity, true)
    }

    @JvmStatic
    fun onResume(activity: Activity) {
        sendAsync(EventType.OnResume.ordinal, activity, true)
    }

    @JvmStatic
    fun onStop() {
        sendAsync(EventType.OnStop.ordinal, async = true)
    }

    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val event = ActivityResultData(requestCode, resultCode, intent)

        // Every result goes out on LifecycleEventIds.activityResult; a handler registered for this
        // requestCode also gets it once, then its entry is removed.
        sendAsync(LifecycleEventIds.activityResult, event, true)

        UiHelper.requestCodes[requestCode]?.let {
            sendAsync(it, event, true)
            UiHelper.requestCodes.remove(requestCode)
        }
    }

    @JvmStatic
    fun onPause(activity: Activity) {
        sendAsync(LifecycleEventIds.pause, activity, true)
    }

    /**
     * Returns true when the exit dialog was shown, so the activity must not handle Back itself.
     */
    @JvmStatic
    fun onBackPressed(): Boolean {
        // The exit dialog shows only when the remote config has return_exit set to "1"; otherwise
        // nothing happens here.
        if (InitManager.getRemoteString("return_exit") == "1") {
            ExitDialog().showExitDialog()
            return true
        }
        return false
    }
}
