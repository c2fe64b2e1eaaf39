package com.pridavo.sdk.helper

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.storage.KVStore
import java.util.UUID

/**
 * Facts about the app and the device, read from the current activity.
 */
object AppInfoHelper {

    private val context: Context get() = AppContext.currentActivity ?: AppContext.application

    fun packageVersion(): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * A random id made on first use and kept in the default KVStore, so it stays the same for the
     * install.
     */
    @Synchronized
    fun deviceId(): String {
        val store = KVStore.instance!!
        val saved = store.getString(StorageKeys.deviceUidKey)
        if (!saved.isNullOrEmpty()) {
            return saved
        }
        val id = UUID.randomUUID().toString().replace("-", "")
        store.putString(StorageKeys.deviceUidKey, id, true)
        return id
    }

    fun osVersion(): String = Build.VERSION.RELEASE ?: ""

    fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * Width x height in pixels, for example "1080x2400".
     */
    fun screenSize(): String {
        val metrics = context.resources.displayMetrics
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }

    fun isTablet(context: Context): Boolean {
        return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
            Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    fun isLargeScreen(): Boolean = isTablet(context)
}
