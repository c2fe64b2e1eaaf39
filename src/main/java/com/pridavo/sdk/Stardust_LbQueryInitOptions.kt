/*
 * Describes leaderboard query settings and parses them from JSON text. The parser returns null
 * instead of throwing, and logs a warning when type or size is rejected.
 */
package com.pridavo.sdk

import com.pridavo.sdk.common.util.getLong
import com.pridavo.sdk.common.util.getString
import com.pridavo.sdk.common.util.parseJsonObject
import io.github.aakira.napier.Napier

data class Stardust_LbQueryInitOptions(
    val size: Int,
    val type: Type = Type.global,
    val numOfBeforeUser: Int = -1
) {

    enum class Type {
        global
    }

    override fun toString(): String {
        return "Stardust_LbQueryInitOptions(" +
                "size=$size, type=$type, numOfBeforeUser=$numOfBeforeUser" +
                ")"
    }

    companion object {

        /**
         * 解析排行榜初始化参数
         */
        @JvmStatic
        fun parse(s: String): Stardust_LbQueryInitOptions? {
            val jsonObj = parseJsonObject(s) ?: return null
            val type = kotlin.runCatching {
                // A missing type reads as the empty string, which matches no constant, so valueOf
                // throws and parse returns null; only "global" passes.
                Type.valueOf(jsonObj.getString("type", ""))
            }.getOrElse { e ->
                Napier.w(e) { "LbQueryInitOptions::parse type fail - $s" }
                return null
            }
            val size = jsonObj.getLong("size", 0L)
            // A missing size reads as 0, so it is rejected here too.
            if (size <= 0) {
                Napier.w { "LbQueryInitOptions::parse size fail - $s" }
                return null
            }
            return Stardust_LbQueryInitOptions(
                type = type,
                size = size.toInt(),
                numOfBeforeUser = jsonObj.getLong("numOfBeforeUser", -1L).toInt()
            )
        }
    }
}
