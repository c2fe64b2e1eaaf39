/*
 * Defines the user view that login code reads from both device sessions and platform user data.
 */
package com.pridavo.sdk.business.login1

interface LoginUser {
    fun getUserId(): String
    fun getLoginInfo(): RegInfo
    fun getTags(): List<String>
    fun getRegionInfo(): RegionInfo
    fun getName(): String
    fun getPhoto(): String
    fun setInfo(info: RegionInfo)
}
