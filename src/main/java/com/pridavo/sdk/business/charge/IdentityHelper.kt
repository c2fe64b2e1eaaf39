/*
 * Each of the three functions returns its argument itself, unchanged.
 */
package com.pridavo.sdk.business.charge

/**
 * 参数原样返回。
 */
internal object IdentityHelper {
    fun identity(p: String): String = p
    fun identityList(list: List<String>): List<String> = list
    fun identityCopy(p: String): String = p
}
