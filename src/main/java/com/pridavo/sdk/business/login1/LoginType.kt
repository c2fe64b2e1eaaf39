package com.pridavo.sdk.business.login1

/**
 * Login platforms. The names are sent to the server as the login type and name the dialog's button views.
 */
enum class LoginType {
    guest, fb, gp, gg, huawei;

    companion object {
        // Unknown names give null.
        fun parse(s: String): LoginType? = entries.firstOrNull { it.name == s }

        fun parseType(s: String): LoginType? = parse(s)
    }
}
