/*
 * Carries device identity and environment data for the SDK and turns it into JSON. Constructor
 * values, platform and SDK version are fixed at creation. The package version sits in its own
 * atomic reference, and nine optional fields that are filled in later share one atomic array, so
 * background threads can set them while others read. toJsonElement emits every field under short
 * keys, toString renders that object, and toJsonString emits a reduced set under the same key
 * names.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.LocaleInfo
import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.util.JsonConvertible
import com.pridavo.sdk.common.util.jsonElementOf
import kotlinx.atomicfu.AtomicArray
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.atomicArrayOfNulls
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * 设备综合信息
 *
 * 用于收集设备相关信息，如 DID、操作系统版本、设备名称、SDK 版本等。
 * 支持将设备信息转换为 JSON 格式。
 *
 * @property did 设备唯一标识
 * @property osVersion 操作系统版本
 * @property deviceName 设备名称
 * @property os 操作系统类型（根据平台自动设置）
 * @property sdkVersion SDK 版本号
 * @param pkgv 应用包版本（可手动更新，原子操作）
 */
class DeviceInfo(
    /**
     * 设备唯一标识
     */
    val did: String,

    /**
     * 操作系统版本
     */
    val osVersion: String,

    /**
     * 设备名称
     */
    val deviceName: String,
    pkgv: String
) : JsonConvertible {
    /**
     * 操作系统类型
     *
     * 根据当前平台自动设置。
     */
    val os: String = LocaleInfo.platform

    /**
     * SDK 版本号
     */
    val sdkVersion: String = SdkConfig.SDK_VERSION

    /**
     * Atomic so that a call to updatePackageVersion on one thread is seen by readers on other
     * threads, such as the JSON builders, without locking.
     */
    private val packageVersionRef = atomic(pkgv)
    val packageVersion: String get() = packageVersionRef.value
    fun updatePackageVersion(version: String) { packageVersionRef.value = version }

    // 9 个可延迟写入的字段统一用 AtomicArray 管理
    // 0:idfa, 1:net, 2:screenSize, 3:oaid, 4:adid, 5:appVersion, 6:faid, 7:abValue, 8:did1
    private val values: AtomicArray<String?> = atomicArrayOfNulls(9)

    /**
     * Each property below maps to a fixed slot of the array, and slots start as null, so a field
     * reads null until its setter runs. Changing an index here swaps values between fields without
     * any error.
     */
    var idfa: String?
        get() = values[0].value
        set(value) { values[0].value = value }
    var net: String?
        get() = values[1].value
        set(value) { values[1].value = value }
    var screenSize: String?
        get() = values[2].value
        set(value) { values[2].value = value }
    var oaid: String?
        get() = values[3].value
        set(value) { values[3].value = value }
    var adid: String?
        get() = values[4].value
        set(value) { values[4].value = value }
    var appVersion: String?
        get() = values[5].value
        set(value) { values[5].value = value }
    var faid: String?
        get() = values[6].value
        set(value) { values[6].value = value }
    var abValue: String?
        get() = values[7].value
        set(value) { values[7].value = value }
    var did1: String?
        get() = values[8].value
        set(value) { values[8].value = value }

    /**
     * Builds a new map on each call, so the output reflects the latest atomic values. How null
     * optional fields appear depends on jsonElementOf.
     */
    override fun toJsonElement(): JsonElement {
        return JsonObject(
            mutableMapOf<String, JsonElement>(
                "did" to (jsonElementOf(did)),
                "pkgv" to (jsonElementOf(packageVersion)),
                "os" to (jsonElementOf(os)),
                "ab" to (jsonElementOf(abValue)),
                "osv" to (jsonElementOf(osVersion)),
                "dn" to (jsonElementOf(deviceName)),
                "ss" to (jsonElementOf(screenSize)),
                "sdkv" to (jsonElementOf(sdkVersion)),
                "appv" to (jsonElementOf(appVersion)),
                "net" to (jsonElementOf(net)),
                "idfa" to (jsonElementOf(idfa)),
                "oaid" to (jsonElementOf(oaid)),
                "adid" to (jsonElementOf(adid)),
                "faid" to (jsonElementOf(faid)),
                "did1" to (jsonElementOf(did1))
            )
        )
    }

    /**
     * Delegates to toJsonElement, so printing or logging this object outputs the full field set,
     * including every identifier.
     */
    override fun toString(): String {
        return toJsonElement().toString()
    }

    /**
     * 返回精简 JSON 字符串
     * 省略 ab/osv/dn/ss/appv/net 字段
     */
    fun toJsonString(): String {
        // Uses the same key names as toJsonElement, so a reader of either form parses the shared
        // keys the same way.
        return JsonObject(
            mutableMapOf<String, JsonElement>(
                "did" to (jsonElementOf(did)),
                "pkgv" to (jsonElementOf(packageVersion)),
                "os" to (jsonElementOf(os)),
                "sdkv" to (jsonElementOf(sdkVersion)),
                "idfa" to (jsonElementOf(idfa)),
                "oaid" to (jsonElementOf(oaid)),
                "adid" to (jsonElementOf(adid)),
                "faid" to (jsonElementOf(faid)),
                "did1" to (jsonElementOf(did1))
            )
        ).toString()
    }
}
