/*
 * Groups UI and device helpers for the SDK, most of them tied to AppContext.currentActivity. The
 * dialog helpers post their work to the main thread and share one LoadingDialog in currentDialog,
 * which is created on demand and cleared on dismiss. createDeviceInfo returns a DeviceInfo at once
 * and fills screen size and network type later on a pool thread. runSafely turns a thrown error
 * into a report plus an event.
 */
package com.pridavo.sdk.business

import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.helper.AppInfoHelper
import com.pridavo.sdk.helper.NetworkTypeHelper
import com.pridavo.sdk.helper.dialog.LoadingDialog
import com.pridavo.sdk.helper.dialog.NoticeDialog
import java.util.concurrent.ConcurrentHashMap

object UiHelper {
var currentDialog: LoadingDialog? = null

val sdkDomain: String get() = SdkConfig.DOMAIN

val privacyUrl: String get() = SdkConfig.PRIVACY_URL

val termsUrl: String get() = SdkConfig.TERMS_URL

val requestCodes = ConcurrentHashMap<Int, Int>()

fun createDeviceInfo(): DeviceInfo {
    // The suffix is appended to whatever AppInfoHelper returns, so "1.2.0" becomes "1.2.0-r".
    val packageVersion = AppInfoHelper.packageVersion() + "-r"
    val deviceInfo = DeviceInfo(
        AppInfoHelper.deviceId(),
        AppInfoHelper.osVersion(),
        AppInfoHelper.deviceName(),
        packageVersion
    )
    // The object is returned before this task runs, so screenSize and net read null until it
    // finishes.
    ThreadDispatcher.executeOnPool {
        deviceInfo.screenSize = AppInfoHelper.screenSize()

        deviceInfo.net = NetworkTypeHelper.getNetworkType(AppContext.currentActivity!!)
    }
    return deviceInfo
}

fun isGooglePlayInstalled(): Boolean {
    val packageManager: PackageManager = AppContext.currentActivity!!.packageManager
    val googlePlayIntent: Intent = Intent("android.intent.action.VIEW")
    // First checks that some app handles a VIEW intent, then that the Play Store package is
    // installed. NameNotFoundException means that package is absent.
    if (googlePlayIntent.resolveActivity(packageManager) != null) {
        try {
            packageManager.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    return false
}

fun dismissDialogOnMain() {
    ThreadDispatcher.runOnMain {
        // Runs on the main thread, like showMessageDialog, so both read and write currentDialog
        // from one thread.
        if (currentDialog != null) {
            currentDialog!!.dismiss()
            currentDialog = null
        }
    }
}

fun showDialog(content: String, backable: Boolean) {
    ThreadDispatcher.runOnMain { NoticeDialog(content, backable).show() }
}

fun showMessageDialog(content: String? = null) {
    ThreadDispatcher.runOnMain {
        val activity = AppContext.currentActivity!!
        if (activity.isFinishing) {
            return@runOnMain
        }
        // A dialog already showing gets the new message even when it is null. A hidden dialog
        // keeps its old message when content is null and is then shown.
        if (currentDialog == null) {
            currentDialog = LoadingDialog()
        }

        if (currentDialog!!.isShowing) {
            currentDialog!!.setMessage(content)
        } else {
            if (content != null) {
                currentDialog!!.setMessage(content)
            }
            currentDialog!!.show()
        }
    }
}

fun showToast(txt: String) {
    Toast.makeText(AppContext.currentActivity!!, txt, Toast.LENGTH_SHORT).show()
}

fun putRequestCode(key: Int, value: Int) {
    requestCodes[key] = value
}

fun removeRequestCode(key: Int) {
    requestCodes.remove(key)
}

// 安全执行逻辑，出错时上报异常并发送事件
fun runSafely(eventType: Int, block: () -> Unit) {
    try {
        block()
    } catch (t: Throwable) {
        ExceptionReporter.reportException(t)
        sendAsync(eventType, null, true)
    }
}
}
