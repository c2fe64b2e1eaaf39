package com.pridavo.sdk.common.storage

import android.content.Context
import android.content.SharedPreferences
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.SdkConfig

/**
 * Key/value store on the SharedPreferences file of the given name. Opened on first use, from the
 * application AppContext holds.
 */
class KVStore(val name: String) {

    companion object StorageCompanion {
        // The SDK's default store, made by AppContext.initialize; null before that.
        @Volatile
        var instance: KVStore? = null
            private set

        fun init() {
            if (instance == null) {
                instance = KVStore(SdkConfig.sdkName)
            }
        }
    }

    private val prefs: SharedPreferences by lazy {
        AppContext.application.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    // A missing key gives null.
    operator fun get(k: String): String? {
        return prefs.getString(k, null)
    }

    fun getString(k: String): String? = get(k)

    fun read(k: String): String? = get(k)

    // Missing keys give false / 0.
    fun getBoolean(k: String): Boolean {
        return prefs.getBoolean(k, false)
    }

    fun getInt(k: String): Int {
        return prefs.getInt(k, 0)
    }

    fun getLong(k: String): Long {
        return prefs.getLong(k, 0L)
    }

    fun put(k: String, v: String) {
        prefs.edit().putString(k, v).apply()
    }

    fun put(k: String, v: Boolean) {
        prefs.edit().putBoolean(k, v).apply()
    }

    fun put(k: String, v: Int) {
        prefs.edit().putInt(k, v).apply()
    }

    fun put(k: String, v: Long) {
        prefs.edit().putLong(k, v).apply()
    }

    // commit true writes to disk before returning.
    fun putString(k: String, v: String, commit: Boolean = false) {
        val editor = prefs.edit().putString(k, v)
        if (commit) editor.commit() else editor.apply()
    }

    fun putBoolean(k: String, v: Boolean) = put(k, v)

    fun save(k: String, v: String) = put(k, v)

    fun contains(k: String): Boolean {
        return prefs.contains(k)
    }

    fun containsKey(k: String): Boolean = contains(k)

    fun remove(k: String) {
        prefs.edit().remove(k).apply()
    }
}
