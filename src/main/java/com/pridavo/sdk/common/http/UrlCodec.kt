/*
 * Percent-encodes and decodes strings with Android's Uri.encode and Uri.decode.
 */
package com.pridavo.sdk.common.http

import android.net.Uri

fun encode(s: String): String {
    return Uri.encode(s)
}

val String.urlEncoded: String get() = encode(this)

fun decode(s: String): String {
    return Uri.decode(s)
}
