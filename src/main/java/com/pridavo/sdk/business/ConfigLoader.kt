/*
 * Reads the manifest metadata through the current activity and turns it into an AppConfig, also
 * passing the metadata and a derived channel to AppMetaSettings. Both functions need an activity
 * in AppContext, or the !! throws. resolveText maps a ResultCode to the string resource named by
 * its resKey, and the text extension exposes that.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.util.BytesCipher
import com.pridavo.sdk.common.util.getBundleString
import com.pridavo.sdk.helper.MetaDataReader

object ConfigLoader {
fun loadConfig(): AppConfig {
    val context = AppContext.currentActivity!!
    val info = MetaDataReader.getApplicationInfo(context)
    val key = getBundleString(info.metaData, "stardust_res_APP_KEY")
    val keyXor =  getBundleString(info.metaData, "stardust_res_AJ_APP_TOKEN")
    // The channel is the app key decrypted with the token value; it is kept only in
    // AppMetaSettings, not in AppConfig.
    val channel = BytesCipher.decrypt(key, keyXor).decodeToString()
    AppMetaSettings.loadMetaData(info.metaData)
    // Set after loadMetaData, so this value is the one left in place.
    AppMetaSettings.channel = channel
    return AppConfig(
        getBundleString(info.metaData, "stardust_res_APP_ID"),
        key,
        getBundleString(info.metaData, "stardust_res_APP_PARAM1"),
        "1" == getBundleString(info.metaData, "stardust_res_AUTO_START"),
        getBundleString(info.metaData, "stardust_res_AD_BANNER_UNION_ID"),
        getBundleString(info.metaData, "stardust_res_AD_APP_OPEN_UNION_ID"),
        getBundleString(info.metaData, "stardust_res_AD_REWARD_UNION_ID"),
        getBundleString(info.metaData, "stardust_res_AD_INTER_UNION_ID"),
    )
}

fun resolveText(text: ResultCode): String {
    val activity = AppContext.currentActivity!!
    // Falls back to the enum constant's name when no string is found.
    return MetaDataReader.readString(activity, text.resKey) ?: text.name
}
}

val ResultCode.text: String get() = ConfigLoader.resolveText(this)
