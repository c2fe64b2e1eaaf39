package com.pridavo.sdk.helper

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.TypedValue
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.util.getBundleString

/**
 * Reads the application's manifest meta-data and looks up resources by name.
 */
object MetaDataReader {

    fun getApplicationInfo(context: Context): ApplicationInfo {
        return context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    }

    /**
     * Application meta-data value of [key]; null when it is missing or empty.
     */
    fun readMetaData(key: String): String? {
        val context: Context = AppContext.currentActivity ?: AppContext.application
        return getBundleString(getApplicationInfo(context).metaData, key).ifEmpty { null }
    }

    fun readValue(key: String): String? = readMetaData(key)

    private fun getId(context: Context, name: String, type: String): Int {
        return context.resources.getIdentifier(name, type, context.packageName)
    }

    /**
     * The string resource named [name], or null when there is none.
     */
    fun readString(context: Context, name: String): String? {
        val id = getId(context, name, "string")
        return if (id == 0) null else context.getString(id)
    }

    /**
     * The string resource named [name], or the name itself when there is none.
     */
    fun getResourceString(context: Context, name: String): String = readString(context, name) ?: name

    fun getString(context: Context, name: String): String = getResourceString(context, name)

    fun getLayoutId(context: Context, name: String): Int = getId(context, name, "layout")

    fun getViewId(context: Context, name: String): Int = getId(context, name, "id")

    fun getDrawableId(context: Context, name: String): Int = getId(context, name, "drawable")

    fun toPixels(context: Context, dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
    }
}
