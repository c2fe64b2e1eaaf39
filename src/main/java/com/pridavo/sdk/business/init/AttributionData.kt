/*
 * Holds four attribution values read from a loosely typed map, where a null map or a missing or
 * null entry becomes an empty string, and prints them as one comma-joined line.
 */
package com.pridavo.sdk.business.init

/**
 * 归因参数解析后的数据模型
 */
data class AttributionData(
    val mediaSource: String,
    val campaign: String,
    val afSub1: String,
    val afSub2: String,
) {
    /**
     * The output order differs from the declaration order: values (a, b, c, d) print as "d,b,c,a".
     */
    override fun toString(): String = "$afSub2,$campaign,$afSub1,$mediaSource"

    companion object AttributionParser {
        fun parse(map: Map<String, Any?>?): AttributionData {
            if (map == null) return AttributionData("", "", "", "")
            return AttributionData(
                mediaSource = map["media_source"]?.toString() ?: "",
                campaign = map["campaign"]?.toString() ?: "",
                afSub1 = map["af_sub1"]?.toString() ?: "",
                afSub2 = map["af_sub2"]?.toString() ?: "",
            )
        }
    }
}
