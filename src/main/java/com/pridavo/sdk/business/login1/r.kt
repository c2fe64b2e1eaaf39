package com.pridavo.sdk.business.login1

internal open class UserDataWrapper(val data: PlatformUserSelfData) : LoginUser {

    override fun getUserId() = data.userId

    override fun getLoginInfo() = data.toLoginInfo()

    override fun getTags(): List<String> {
        // An empty string yields an empty list rather than [""], which split would return.
        return if (data.tags.isEmpty()) listOf() else data.tags.split(',')
    }

    /**
     * Throws if the platform data carries no regionInfo.
     */
    override fun getRegionInfo(): RegionInfo = data.regionInfo!!

    override fun getName() = data.name

    override fun getToken() = data.token

    /**
     * Intentionally a no-op.
     */
    override fun setInfo(info: RegionInfo) {
    }
}
