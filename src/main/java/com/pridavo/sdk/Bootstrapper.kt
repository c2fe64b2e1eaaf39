/*
 * Loads the SDK's native library and exposes its functions. The external members only get an
 * implementation once init() has loaded the library through ReLinker, and the named wrappers just
 * forward to them. So init() must run before any of them is called. It also needs a current
 * activity, since it reads AppContext.currentActivity with !!.
 */
package com.pridavo.sdk

import android.content.Context
import com.getkeepsafe.relinker.ReLinker
import com.pridavo.sdk.business.ConfigLoader
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.UiHelper
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkConfig

object Bootstrapper {
    // Implemented in the native library loaded by init().
    external fun b(text: String?): String?

    external fun f(text: String?): String?

    external fun a(context: Context?, data: String?): String?

    external fun g(key: ByteArray?)

    external fun c(data: String?, key: String?): String?

    external fun d(text: String?): Array<String?>

    external fun e(): Int

    // Named forms used by the callers (DigestUtils, DataFile.kt).
    fun encrypt(context: Context?, data: String?): String? = a(context, data)

    fun decrypt(text: String?): String? = b(text)

    fun encodeAndSave(data: String?, path: String?): String? = c(data, path)

    fun decodeFile(path: String?): Array<String?> = d(path)

    fun init() {
        try {
            // Any failure, including a null current activity hitting !!, is caught and reported
            // rather than thrown. So init() returns normally even when the library did not load.
            ReLinker.loadLibrary(AppContext.currentActivity!!, SdkConfig.sdkName)
        } catch (e: Throwable) {
            ExceptionReporter.instance.reportException(e)
        }
    }

    @JvmStatic
    fun downloadFromAppStore() {
        UiHelper.showDialog(ConfigLoader.resolveText(ResultCode.UIDownloadFromAppStore), true)
    }
}
