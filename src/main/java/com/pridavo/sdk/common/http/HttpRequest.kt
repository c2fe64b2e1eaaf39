/*
 * Holds one outgoing request. Method, retries and timeout are fixed, while URL, query, body and
 * two flags are atomicfu atomics and headers sit in a plain mutable map seeded with
 * Accept-Language. The with* methods change this instance and return it for chaining, except
 * withUrl, which builds a copy. buildUrl joins the URL and query into the final address.
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.LocaleInfo
import com.pridavo.sdk.common.NetworkConfig
import kotlinx.atomicfu.atomic

class HttpRequest(val method: String, url: String,
                  val retries: Int = 1,
                  val timeout: Long = NetworkConfig.timeout) {

    val url = atomic(url)
    val query = atomic<String?>(null)

    val body = atomic<Any?>(null)
    val headers = mutableMapOf<String,String>(
        "Accept-Language" to LocaleInfo.locale
    )

    val flag = atomic(false)

    // When set, the client logs only the status of the response, not its body.
    val ignoreResponse = atomic(false)


    fun buildUrl(): String {
        val url0 = url.value;
        val q=query.value
        // The query is joined with ? or &. "/a" plus "x=1" gives "/a?x=1", and "/a?b=2" gives
        // "/a?b=2&x=1".
        if(q == null)return url0
        else return buildString { append(url0).append(if(url0.contains('?')) '&' else '?').append(q) }
    }

    fun withUrl(url:String): HttpRequest {
        // The copy's headers start with the current Accept-Language and are then overwritten by
        // every header of this request. Both requests hold the same body object.
        val httpRequest = HttpRequest(method,url, retries,timeout)
        httpRequest.flag.value = flag.value
        httpRequest.ignoreResponse.value = ignoreResponse.value
        httpRequest.query.value = query.value
        httpRequest.body.value = body.value
        httpRequest.headers.putAll(headers)
        return httpRequest
    }

    fun withQuery(q: String): HttpRequest {
        this.query.value = q
        return this
    }

    fun withFlag(f: Boolean): HttpRequest{
        flag.value = f;
        return this
    }

    fun withParams(params: Map<String,Any?>):HttpRequest{
        // Keys are left unencoded because buildQuery's raw defaults to true, while values are
        // URL-encoded.
        return withQuery(buildQuery(params))
    }

    fun withBody(body: Any): HttpRequest {
        this.body.value = body
        return this
    }

    // A null value removes the header.
    fun withHeaders(vararg kvs: Pair<String,String?>): HttpRequest {
        for ((k,v) in kvs){
            if(v != null)
                headers[k] = v
            else headers.remove(k)
        }
        return this
    }
}
