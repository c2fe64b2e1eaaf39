package com.pridavo.sdk.common.util

/**
 * Values DigestUtils computes once per process.
 */
object PackageSignatureCache {
    // "" until computed.
    @Volatile
    var signatureKey: String = ""

    // null until computed.
    @Volatile
    var debuggable: Boolean? = null
}
