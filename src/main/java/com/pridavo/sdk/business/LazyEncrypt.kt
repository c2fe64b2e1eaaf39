package com.pridavo.sdk.business

import com.pridavo.sdk.common.util.encryptWithActivity

/**
 * A request value held as plain text; [value] is its encrypted form, made when the request is
 * signed (RequestBuilder swaps it in before signing).
 */
class LazyEncrypt(val plain: String) {
    // Null when encryption fails; the request then goes without this field.
    val value: String? by lazy { encryptWithActivity(plain) }

    override fun toString(): String = "LazyEncrypt(${plain.length})"
}

typealias BindEmailData = LazyEncrypt
