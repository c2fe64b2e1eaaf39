package com.pridavo.sdk.common.http

import android.net.Uri

/**
 * Percent-encodes via Uri.encode; decode below reverses it.
 */
fun encode2(s: String): String {
    return Uri.encode(s)
}

val String.urlEncoded: String get() = encode2(this)

fun decode(s: String): String {
    return Uri.decode(s)
}
