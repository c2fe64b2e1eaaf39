/*
 * Sends form POST requests that carry the caller's fields plus shared app and device fields and,
 * on request, a token, all signed with an MD5 digest over the sorted parameters and signKey. Each
 * send path copies the caller's map, fills it through addCommonParams, and hands it to HttpClient
 * or to postRedirectRegion. This runs on a pool thread unless immediate is set. The completed map
 * is passed back to the completion callback. A second callback checks each raw result and reports
 * failures to ExceptionReporter, throttled per call.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.http.FormBuilder
import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.httpRetryCheckApi
import com.pridavo.sdk.common.http.postRedirectRegion
import com.pridavo.sdk.common.http.HttpRedirectPolicy
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResponse
import com.pridavo.sdk.common.util.DigestUtils
import kotlinx.atomicfu.atomic

internal object RequestBuilder {
    /**
     * addCommonParams tests the literal values 1, 2 and 4 rather than these constants, so flags =
     * 5 adds os and token but not package.
     */
    const val FLAG_OS = 1
    const val FLAG_PACKAGE = 1 shl 1
    const val FLAG_TOKEN = 1 shl 2
    fun post(
        req: HttpRequest,
        data: Map<String, Any?>,
        flags: Int,
        complete: (HttpError?, HttpResponse?, Map<String, Any?>) -> Unit
    ) {
        postRequest(req, data, flags, false, complete)
    }

    /**
     * When immediate is false, building, signing and resolving LazyEncrypt values all happen on
     * ThreadDispatcher's pool. When it is true, they run on the caller's thread.
     */
    fun postRequest(
        req: HttpRequest,
        data: Map<String, Any?>,
        flags: Int,
        immediate: Boolean,
        complete: (HttpError?, HttpResponse?, Map<String, Any?>) -> Unit
    ) {
        // The failure counter is created inside the block, so every call counts its own failures
        // from zero. addCommonParams fills parentData in place, so complete sees the fields that
        // were sent, including time and sign.
        val block = {
            // 使用通用执行器处理请求
            val urlCopy = req.url
            val exceptionTimes = atomic(0)

            // 获取上级传递过来的参数，添加通用参数数据
            val parentData = data.toMutableMap()
            req.flag.value = true
            req.withBody(FormBuilder(addCommonParams(parentData, flags)))
            HttpClient.sendRequest(req, { error, response ->
                // 请求有结果后，把请求参数传给回调方法
                complete(error, response, parentData)
            }, { error, response ->
                // 接口返回错误时上报：第1次及之后每50次上报一次
                val ret =
                    httpRetryCheckApi(error, response)
                if (ret != null) {
                    val times = exceptionTimes.incrementAndGet()
                    // Reports on the 1st, 51st, 101st failure and so on. The report is queued on
                    // the pool, so this callback does not wait for it.
                    if (times % 50 == 1) {
                        ThreadDispatcher.executeOnPool {
                            ExceptionReporter.instance.reportException(
                                ret.toError(
                                    "$urlCopy fail",
                                    "times=$times"
                                )
                            )
                        }
                    }
                }
                // The result of httpRetryCheckApi, null included, is handed back to HttpClient.
                ret
            })
        }
        if (immediate) block() else ThreadDispatcher.executeOnPool(block)
    }

    fun postWithRedirect(
        path: String,
        redirect: HttpRedirectPolicy,
        req: HttpRequest,
        data: Map<String, Any?>,
        flags: Int,
        complete: (HttpError?, HttpResponse?, Map<String, Any?>) -> Unit
    ) {
        postWithRedirectRequest(
            path,
            redirect,
            req,
            data,
            flags,
            false,
            complete
        )
    }

    fun postWithRedirectRequest(
        path: String,
        redirect: HttpRedirectPolicy,
        req: HttpRequest,
        data: Map<String, Any?>,
        flags: Int,
        immediate: Boolean,
        complete: (HttpError?, HttpResponse?, Map<String, Any?>) -> Unit
    ) {
        // Works like postRequest but sends through postRedirectRegion with the given path and
        // policy, and names the path instead of req.url in failure reports.
        val block = {
            // 使用重定向执行器处理请求
            val exceptionTimes = atomic(0)

            // 获取上级传递过来的参数，添加通用参数数据
            val parentData = data.toMutableMap()
            req.flag.value = true
            req.withBody(FormBuilder(addCommonParams(parentData, flags)))
            postRedirectRegion(path, redirect, req, { error, response ->
                // 请求有结果后，把请求参数传给回调方法
                complete(error, response, parentData)
            }, { error, response ->
                // 接口返回错误时上报：第1次及之后每50次上报一次
                val ret =
                    httpRetryCheckApi(error, response)
                if (ret != null) {
                    val times = exceptionTimes.incrementAndGet()
                    if (times % 50 == 1) {
                        ThreadDispatcher.executeOnPool {
                            ExceptionReporter.instance.reportException(
                                ret.toError(
                                    "$path fail",
                                    "times=$times"
                                )
                            )
                        }
                    }
                }
                ret
            })
        }
        if (immediate) block() else ThreadDispatcher.executeOnPool(block)
    }

    /**
     * Joins the non-null entries as key=value in sorted key order with no separator, appends
     * signKey and takes the MD5 hex. For {b=2, a=1, c=null}, the digest input is "a=1b=2" followed
     * by signKey.
     */
    private fun signParams(map: Map<String, Any?>): String {
        val query = StringBuilder()
        val keys = map.keys.sorted()
        for (str in keys) {
            if (map[str] != null) {
                query.append(str).append('=').append(map[str]?.toString() ?: "")
            }
        }
        val queryStr = query.toString()
        return DigestUtils.md5HexOfString(queryStr + ServerConfig.appConfig.signKey)
    }

    /**
     * Returns an empty list for strings of two characters or fewer and for text that fails to
     * decrypt. Otherwise it skips the first two characters, splits the decrypted text on "_^", and
     * splits the second piece on commas. An empty second piece gives a list with one empty string.
     */
    fun parseCodeList(s: String): List<String> {
        if (s.length <= 2) return emptyList()
        val ret = DigestUtils.decryptString(s.substring(2)) ?: return emptyList()
        val dataList = ret.split("_^")
        return if (dataList.size < 2) emptyList() else dataList[1].split(',')
    }

    private fun addCommonParams(
        mutableMap: MutableMap<String, Any?>,
        flags: Int
    ): Map<String, Any?> {
        val lazyValues = mutableMapOf<String, Any?>()
        for (entity in mutableMap) {
            if (entity.value is LazyEncrypt) {
                lazyValues[entity.key] = entity.value
            }
        }
        // 把延迟加密对象替换成它的值、用于请求
        for (entity in lazyValues) {
            mutableMap[entity.key] = (entity.value as LazyEncrypt).value
        }
        // 添加公共参数
        val configInfo = ServerConfig.appConfig
        // These common keys overwrite any caller value with the same name. time is in Unix
        // seconds.
        mutableMap["app_id"] = configInfo.appId
        mutableMap["time"] = (System.currentTimeMillis() / 1000).toString()
        //1=flag_os //是否要添加os参数
        if (flags and 1 != 0) {
            mutableMap["os"] = ServerConfig.deviceInfo.toJsonString()
        }
        mutableMap["did"] = ServerConfig.deviceInfo.did
        mutableMap["appv"] = ServerConfig.deviceInfo.appVersion
        //2=flag_package //是否要添加package参数
        if (flags and 2 != 0) {
            val did: String = ServerConfig.deviceInfo.did
            mutableMap["package"] = DigestUtils.encryptWithActivity(",$did")
        }
        //4=flag_token //是否要添加token参数
        if (flags and 4 != 0) {
            mutableMap["token"] = ServerConfig.loginManager.getToken()
        }
        // Signing has to come last because it covers every key set above. A key added after this
        // line would not be covered by the signature.
        mutableMap["sign"] = signParams(mutableMap)
        return mutableMap
    }
}
