/*
 * Request helpers built on HttpClient.execute: a query-string builder, two checks that execute
 * uses to turn a completed response into an HttpError, and two request flows. postRedirectRegion
 * calls a region URL and, if the JSON content names another region, stores it on the policy and
 * sends the request once more. followRedirect follows 301/302 Location headers recursively up to a
 * limit. Both flows report once through a completion callback, with either an error or a response.
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.util.JsonUtils
import io.github.aakira.napier.Napier

/**
 * Nested maps become key[sub] entries and lists become key[] entries, recursively, and nulls are
 * dropped. For example, {"a": {"b": 1}, "c": [2, 3]} gives a[b]=1&c[]=2&c[]=3. Map subkeys and
 * values are URL-encoded, and top-level keys are encoded only when raw is false.
 */
fun buildQuery(params: Map<String, Any?>, raw: Boolean = true): String {
    fun appendParam(v: Any?, list: MutableList<String>, key: String) {
        when (v) {
            null-> return
            is Map<*, *> -> {
                for ((mk, mv) in v) {
                    if (mk == null) continue
                    appendParam(mv, list, "$key[" + encode(mk.toString()) + "]")
                }
            }
            is List<*> -> {
                for (item in v) {
                    appendParam(item, list, "$key[]")
                }
            }
            else -> {
                list.add("$key=" + encode(v.toString()))
            }
        }
    }

    val list = ArrayList<String>();
    for ((k, v) in params) {
        appendParam(v, list, if (!raw) encode(k) else k)
    }
    return list.joinToString("&")
}

/**
 * A transport error is returned first. Otherwise any status outside 200..399 becomes a CHECK
 * error. When error is null, response must be non-null.
 */
fun httpRetryCheckErrorStatus(error: HttpError?, response: HttpResponse?): HttpError? {
    if (error != null)
        return error
    val statusCode = response!!.statusCode;

    if (statusCode < 200 || statusCode >= 400)
        return HttpError(statusCode, "HTTPStatusError", ErrorType.CHECK)
    return null
}


/**
 * After the status check, the body must parse as JSON and its ret field must be non-zero. A
 * missing ret counts as 0. Failing either yields a CHECK error with code -1 carrying the body
 * text.
 */
fun httpRetryCheckApi(error: HttpError?, response: HttpResponse?): HttpError? {
    val error1 = httpRetryCheckErrorStatus(error, response)
    if (error1 != null)
        return error1
    val jsonBody = response!!.jsonBody ?: return HttpError(
        -1,
        "body not json - " + response.body,
        ErrorType.CHECK
    )
    val ret = JsonUtils.getLong(jsonBody, "ret", 0)
    if (ret == 0L) return HttpError(
        -1,
        "body - " + response.body,
        ErrorType.CHECK
    )
    return null
}

fun postRedirectRegion(
    path: String,
    redirect: HttpRedirectPolicy,
    req: HttpRequest,
    complete: (HttpError?, HttpResponse?) -> Unit,
    responseCheck: (HttpError?, HttpResponse?) -> HttpError? = ::httpRetryCheckApi
) {
    req.url.value = redirect.buildUrl(path)
    HttpClient.execute(req, { errorWithoutRedirect, responseWithoutRedirect ->
        if (errorWithoutRedirect != null) {
            complete(errorWithoutRedirect, null)
            return@execute
        }
        // Assumes responseCheck already required a JSON body before reporting success.
        val jsonObject1 = responseWithoutRedirect!!.jsonBody!!
        val jsonObject = JsonUtils.getJsonObject(jsonObject1, "content")
        if (jsonObject == null) {
            complete(
                null,
                responseWithoutRedirect
            )
            return@execute
        }
        val redirectRegion = JsonUtils.getString(jsonObject, "redirect_api_region")
        Napier.i(
            tag = "httpPostRedirectRegion",
            message = { "path=$path,redirect_api_region=$redirectRegion" })
        if (redirectRegion.isNullOrEmpty()) {
            complete(
                null,
                responseWithoutRedirect
            )
            return@execute
        }
        // The region is stored on the policy before the retry, so later buildUrl calls on the same
        // policy use it too.
        redirect.region = redirectRegion

        // Repeat the request against the region the server redirected to.
        val httpPostAgain = req.withUrl(redirect.buildUrl(path))
        // The second response goes straight to complete and is not examined for another redirect.
        HttpClient.execute(httpPostAgain, complete, responseCheck)
    }, responseCheck)
}


fun followRedirect(maxRedirect: Int, joinPath:Boolean, req: HttpRequest, complete: ((HttpError?, HttpResponse?) -> Unit)?) {

    // Only the status check is used, so 301 and 302 responses reach this callback instead of being
    // turned into errors.
    HttpClient.execute(req, { err, res->
        if (err != null) {
            complete?.invoke(err, null)
            return@execute
        }
        val statusCode = res!!.statusCode

        // A 301 is only followed when joinPath is off.
        val willRedirect= if (statusCode == 301) {
            !joinPath && maxRedirect > 0
        }else if (statusCode == 302) {
            maxRedirect > 0
        }else{
           false
        }

        if(!willRedirect){
            complete?.invoke(err, res)
            return@execute
        }
        val locationHeader = res.getHeader("Location")
        if (locationHeader.isNullOrEmpty()) {
            ExceptionReporter.instance.reportException(Exception("http location empty-" + res.statusCode))
            complete?.invoke(HttpError(-2, "Location empty", ErrorType.HTTP), null)
            return@execute
        }
        // The copy carries over query, body, headers and flags, so a set query is appended to the
        // Location URL as well.
        val req1 = req.withUrl(locationHeader)

        // Each hop lowers the budget by one. With maxRedirect 2, a third consecutive 302 is handed
        // to complete unchanged.
        followRedirect(maxRedirect - 1, joinPath, req1, complete)
    }, ::httpRetryCheckErrorStatus)
}
