/*
 * Turns HttpRequest values into OkHttp calls and runs each through an asynchronous retry loop.
 * attempt enqueues a call, onResponse buffers the body and closes the response, and finish runs
 * check on the outcome. It then either delivers the result or schedules the next attempt on the
 * thread pool after a growing delay. execute and its three same-signature aliases, request,
 * sendRequest and send, share this one path. A request with a non-default timeout gets a derived
 * client.
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.NetworkConfig
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.util.ExponentialBackoff
import io.github.aakira.napier.Napier
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Sends HttpRequests through one OkHttp client that resolves the SDK domain with HostOverrideDns.
 * complete runs once, on an OkHttp thread: (null, response) when check passes, otherwise the last
 * error and, when one was received, the last response.
 */
object HttpClient {

    private const val TAG = "HttpClient"

    // Redirects are left to followRedirect.
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(HostOverrideDns())
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(NetworkConfig.timeout, TimeUnit.SECONDS)
            .readTimeout(NetworkConfig.timeout, TimeUnit.SECONDS)
            .writeTimeout(NetworkConfig.timeout, TimeUnit.SECONDS)
            .build()
    }

    /**
     * check runs on every attempt; while it returns an error the request is sent again after a
     * back-off delay, up to req.retries attempts in all.
     */
    fun execute(
        req: HttpRequest,
        complete: (HttpError?, HttpResponse?) -> Unit,
        check: (HttpError?, HttpResponse?) -> HttpError? = ::httpRetryCheckErrorStatus
    ) {
        // Counting starts at 1, and each request gets its own backoff, so one request's delays
        // never lengthen another's.
        attempt(req, complete, check, 1, ExponentialBackoff())
    }

    fun request(
        req: HttpRequest,
        complete: (HttpError?, HttpResponse?) -> Unit,
        check: (HttpError?, HttpResponse?) -> HttpError? = ::httpRetryCheckErrorStatus
    ) = execute(req, complete, check)

    fun sendRequest(
        req: HttpRequest,
        complete: (HttpError?, HttpResponse?) -> Unit,
        check: (HttpError?, HttpResponse?) -> HttpError? = ::httpRetryCheckErrorStatus
    ) = execute(req, complete, check)

    fun send(
        req: HttpRequest,
        complete: (HttpError?, HttpResponse?) -> Unit,
        check: (HttpError?, HttpResponse?) -> HttpError? = ::httpRetryCheckErrorStatus
    ) = execute(req, complete, check)

    // A GET whose outcome is only logged.
    fun send(url: String) {
        // check is left at its default, so whether this GET is retried is up to
        // httpRetryCheckErrorStatus.
        execute(HttpRequest("GET", url), { err, _ ->
            if (err != null) Napier.i(tag = TAG) { "send fail,url=$url,err=$err" }
        })
    }

    private fun attempt(
        req: HttpRequest,
        complete: (HttpError?, HttpResponse?) -> Unit,
        check: (HttpError?, HttpResponse?) -> HttpError?,
        times: Int,
        backoff: ExponentialBackoff
    ) {
        val call = try {
            newCall(req)
        } catch (e: Throwable) {
            // A malformed url or body cannot get better on retry.
            Napier.i(tag = TAG) { "request build fail,url=${req.url.value},$e" }
            // The failure is typed IO with code -1, the same shape as a network failure, so
            // callers handle both alike.
            deliver(complete, HttpError(-1, e.toString(), ErrorType.IO), null)
            return
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Transport failures also pass through finish, so check decides whether they are
                // retried.
                finish(HttpError(-1, e.toString(), ErrorType.IO), null)
            }

            override fun onResponse(call: Call, response: Response) {
                val resp = BufferedHttpResponse(response, req.flag.value)
                val readError = try {
                    // Buffers the body, so the connection is released whatever check reads.
                    resp.body
                    null
                } catch (e: IOException) {
                    // A body that cannot be read counts as an IO failure, and the response is
                    // dropped, so check sees a null response.
                    HttpError(-1, e.toString(), ErrorType.IO)
                } finally {
                    response.close()
                }
                if (readError != null) finish(readError, null) else finish(null, resp)
            }

            private fun finish(error: HttpError?, resp: HttpResponse?) {
                // A check that throws becomes a CHECK error and is then retried or delivered like
                // any other error.
                val checked = try {
                    check(error, resp)
                } catch (e: Throwable) {
                    HttpError(-1, e.toString(), ErrorType.CHECK)
                }
                if (checked == null) {
                    Napier.d(tag = TAG) {
                        // With ignoreResponse set, only the status is logged; otherwise the whole
                        // response's toString is logged.
                        if (req.ignoreResponse.value) "${req.method} ${req.url.value},status=${resp?.statusCode}"
                        else "${req.method} ${req.url.value},$resp"
                    }
                    deliver(complete, null, resp)
                    return
                }
                Napier.i(tag = TAG) { "${req.method} ${req.url.value},attempt=$times,err=$checked" }
                // Example: with retries 3, attempts 1 and 2 reschedule and attempt 3 delivers its
                // error. With retries 0 or 1, the first failure is delivered.
                if (times >= req.retries) {
                    deliver(complete, checked, resp)
                    return
                }
                // The retry runs on the pool, not on the OkHttp callback thread. It reuses the
                // same backoff, so each wait is the next value of nextDelay.
                ThreadDispatcher.scheduleOnPool(backoff.nextDelay()) {
                    attempt(req, complete, check, times + 1, backoff)
                }
            }
        })
    }

    // A throwing complete is reported here, so OkHttp never sees it and calls back twice.
    private fun deliver(complete: (HttpError?, HttpResponse?) -> Unit, error: HttpError?, resp: HttpResponse?) {
        try {
            complete(error, resp)
        } catch (e: Throwable) {
            ExceptionReporter.reportException(e)
        }
    }

    private fun newCall(req: HttpRequest): Call {
        val builder = Request.Builder().url(req.buildUrl())
        // builder.header replaces rather than adds, so for a repeated name only the last value is
        // sent.
        for ((k, v) in req.headers) {
            builder.header(k, v)
        }
        // With no body, GET and HEAD send none, while other methods send an empty body, because
        // OkHttp rejects a null body for methods such as POST. Any unlisted body type is sent as
        // its toString.
        val body: RequestBody? = when (val b = req.body.value) {
            null -> if (req.method.equals("GET", true) || req.method.equals("HEAD", true)) null
                    else ByteArray(0).toRequestBody()
            is FormBuilder -> b.build() as FormBody
            is RequestBody -> b
            is ByteArray -> b.toRequestBody()
            else -> b.toString().toRequestBody()
        }
        builder.method(req.method, body)
        // Only a timeout different from the default builds a derived client. newBuilder keeps the
        // base client's DNS, redirect settings and connection pool.
        val c = if (req.timeout == NetworkConfig.timeout) client else client.newBuilder()
            .connectTimeout(req.timeout, TimeUnit.SECONDS)
            .readTimeout(req.timeout, TimeUnit.SECONDS)
            .writeTimeout(req.timeout, TimeUnit.SECONDS)
            .build()
        return c.newCall(builder.build())
    }
}
