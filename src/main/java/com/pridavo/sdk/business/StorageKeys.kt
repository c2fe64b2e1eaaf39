/*
 * Names the keys used in the key-value store, either fixed strings or a prefix followed by an id.
 */
package com.pridavo.sdk.business

object StorageKeys {
    fun downKey(e: String) = "down_$e"
    fun downVersionKey(e: String) = "down_v_$e"
    fun regTimeKey(uid: String) = "regTime_$uid"

    fun taskFilterKey(uid: String, productId: String): String {
        // The two ids are joined by '^': uid "7" and product "a1" give "t_filter_7^a1".
        return "t_filter_$uid^$productId"
    }

    fun existedKey(uid: String) = "existed_$uid"


    fun productLocaleKey(id: String): String {
        return "product_locale_$id"
    }

    const val heartbeatKey = "m_heartbeat1"
    const val rewardedKey = "m_rewarded"


    val abOnceKey = "ab_once"
    val abOnceIdKey = "ab_once_id"
    val abSuccKey = "ab_succ"
    val deviceUidKey = "device_uid"
    val fopenTimeKey = "fopen_time"
    val productTypesKey = "product_types"
    val sFirstKey = "s_first"
    val sTokenKey = "s_token"
    val deviceSession = "device_session"
}
