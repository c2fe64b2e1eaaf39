/*
 * Wraps an OkHttp response so its body can be read repeatedly: the first body access loads every
 * byte into cachedBytes, later accesses wrap that array, and status and headers come from the
 * response.
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.util.ByteArraySequence
import com.pridavo.sdk.common.util.ByteSequence
import okhttp3.Response

class BufferedHttpResponse(val resp: Response, val verifyBody: Boolean) : HttpResponse() {

    @Volatile
    @JvmField
    var cachedBytes: ByteArray? = null

    // The response body is read once and kept for later calls.
    override val body: ByteSequence get() {

        if(cachedBytes == null) {
            // A missing body is stored as an empty array, so the later !! never sees null.
            cachedBytes = resp.body?.bytes() ?: byteArrayOf()
        }

        return ByteArraySequence(cachedBytes!!)
    }

    override val statusCode: Int
        get() = resp.code

    override fun getHeader(k: String): String? {
        return resp.header(k)
    }



}
