/*
 * Adapts platform user data to LoginUser by reading its fields directly. Tags come from the
 * comma-separated links string, and an empty string gives an empty list. setInfo keeps nothing.
 */
package com.pridavo.sdk.business.login1

open class UserDataWrapper(val data: PlatformUserSelfData) : LoginUser {

    override fun getUserId() = data.uid

    override fun getLoginInfo() = data.toUserInfo()

    override fun getTags(): List<String> {
        return if (data.links.isEmpty()) listOf() else data.links.split(',')
    }

    /**
     * Throws if the platform data was not made by parseUser.
     */
    override fun getRegionInfo(): RegionInfo = data.getSession()

    override fun getName() = data.name

    override fun getPhoto() = data.photo

    override fun setInfo(info: RegionInfo) {
    }
}
