/*
 * Base for responses: subclasses supply body, status and headers. jsonBody parses the body as a
 * JSON object once, on first access, through jsonLazy.
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.util.ByteSequence

abstract class HttpResponse {

    val jsonLazy = lazy { body.asJsonObject }

    abstract val body: ByteSequence

    val jsonBody get() = jsonLazy.value


    abstract val statusCode: Int

    abstract fun getHeader(k: String): String?

    override fun toString(): String {
        return buildString { append("status=").append(statusCode).append(",body=").append(body)}
    }
}
