/*
 * Holds process-wide SDK flags and Google client IDs in volatile fields, so any thread sees the
 * latest write. loadMetaData fills four of them from a meta-data Bundle and leaves channel, ready,
 * overlayEnabled and initialized untouched.
 */
package com.pridavo.sdk.business

import android.os.Bundle
import com.pridavo.sdk.common.util.getBundleString

object AppMetaSettings {

    /**
     * 录屏标识，true 表示录屏
     */
    @Volatile
    var recordingScreen: Boolean = false

    @Volatile
    var channel: String = ""

    @Volatile
    var webClientId: String = ""

    @Volatile
    var androidClientId: String = ""

    @Volatile
    var ready: Boolean = false

    @Volatile
    var overlayEnabled: Boolean = true

    @Volatile
    var initialized: Boolean = false

    // Google Web 登录是否启用
    @Volatile
    var googleWebLoginEnabled: Boolean = false

    fun loadMetaData(metaData: Bundle) {
        // Only the exact string "1" turns a flag on, so "0", "true" or a missing key all leave it
        // false.
        recordingScreen = "1" == getBundleString(metaData, "RECORDING_SCREEN")
        androidClientId = getBundleString(metaData, "stardust_res_GOOGLE_ANDROID_CLIENT_ID")
        webClientId = getBundleString(metaData, "stardust_res_GOOGLE_WEB_CLIENT_ID")
        // Google Web 登录是否启用（通过 meta-data 标识，1=启用）
        googleWebLoginEnabled = "1" == getBundleString(metaData, "stardust_res_GOOGLE_WEB_LOGIN_ENABLE")
    }
}
