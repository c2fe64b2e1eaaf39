/*
 * Picks a platform provider for a login type and hands the caller's callback to it, so the
 * provider's result map or error comes back there; the companion adds helpers that build a device
 * id, wrap platform user data and check whether a type is supported.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.fb.FacebookLoginProvider
import com.pridavo.sdk.common.util.randomAlphanumeric

class LoginTypeDispatcher {

    fun requestFacebookEmail(i: Int) {
        FacebookLoginProvider().loginForResult(i)
    }

    /**
     * Guest, huawei and any other unmapped type get the callback at once with a "not support"
     * error, and no request is made.
     */
    fun authorize(type: LoginType, fn: (Map<String, String>?, Throwable?) -> Unit) {
        val provider = when (type) {
            LoginType.gp -> GooglePlayLogin()
            LoginType.gg -> GoogleLogin()
            LoginType.fb -> FacebookLoginProvider()
            else -> return fn(null, Exception("not support"))
        }
        provider.request(fn)
    }

    companion object {
        /**
         * The result is "d:" + did + "_" + 30 random alphanumerics, which differs on every call.
         * Stability comes only from saving it.
         */
        fun generateDid(did: String): String {
            val text = randomAlphanumeric(30)
            return "d:${did}_$text"
        }

        fun wrapData(data: PlatformUserSelfData)= UserDataWrapper(data)

        /**
         * Unlike authorize, this counts guest as supported, and huawei is the only value that
         * returns false.
         */
        fun isSupportedType(type: LoginType): Boolean {
            return when (type) {
                LoginType.guest, LoginType.fb, LoginType.gp, LoginType.gg -> true
                else -> false
            }
        }
    }

}
