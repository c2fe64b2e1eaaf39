/*
 * Sends login, token-refresh, link and unlink requests for user accounts and turns the JSON
 * replies into results. Login and token replies both go through handleResponse, which reads
 * content.custom_token, turns it into a PlatformUserSelfData and sends it, or null, as an async
 * event under the caller's event id. Link and unlink replies are handled inline, and the caller's
 * callback always runs on the main thread. Only token replies write credentials, through the
 * companion CredentialStore. The companion keeps them as one comma-joined string in KVStore, so
 * KVStore.instance must be set before any of its functions is called.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.RequestBuilder
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.SessionCounters
import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResponse
import com.pridavo.sdk.common.storage.KVStore
import com.pridavo.sdk.common.util.JsonUtils
import com.pridavo.sdk.common.util.asStardustException

class User1LoginManager {
    fun requestLogin(type: String, params: Map<String, String>, timeout: Int, event: Int) {
        val postData = params.toMutableMap().also { it["type"] = type }
        // The "token" type posts straight to the full server URL, while every other type goes
        // through postWithRedirect with a relative path and the shared common client.
        if (type == "token") {
            val request = HttpRequest("POST", ServerConfig.buildUrl("/sdk/user1/login"), timeout)
            RequestBuilder.post(request, postData, 3) { error, data, parser ->
                handleResponse(error, data, false, event)
            }
        } else {
            val request = HttpRequest("POST", "", timeout)
            RequestBuilder.postWithRedirect("/sdk/user1/login", SessionCounters.getCommonClient(), request, postData, 3) { error, data, parser ->
                handleResponse(error, data, false, event)
            }
        }
    }

    fun requestToken(timeout: Int, event: Int) {
        val credentials = CredentialStore.getCredentials()
        // The token is the first part of the stored "token,uid" pair; when nothing valid is
        // stored, credentials is null and so is the token.
        val token = credentials?.first
        val request = HttpRequest("POST", ServerConfig.buildUrl("/sdk/user1/token"), timeout)
        RequestBuilder.post(request, mapOf("token" to token), 3) { error, data, parser ->
            handleResponse(error, data, true, event)
        }
    }

    fun requestLink(type: String, params: Map<String, String>, fn: (Int, PlatformUserSelfData?) -> Unit) {
        val data = params.toMutableMap().also { it["type"] = type }
        val request = HttpRequest("POST", "", 1)
        RequestBuilder.postWithRedirect("/sdk/user1/link", SessionCounters.getCommonClient(), request, data, 7) { error, response, parser ->
            if (error != null) {
                // A transport error is not reported here, unlike in requestUnlink; the callback
                // just gets code 0.
                ThreadDispatcher.runOnMain { fn(0, null) }
                return@postWithRedirect
            }
            try {
                val json = response!!.jsonBody!!
                val ret = JsonUtils.getLong(json, "ret")
                // The callback codes are 1 with a parsed user, 2 with no user, and 0 for every
                // failure; any other ret is thrown so the catch block below turns it into 0.
                if (ret != 1L && ret != 2L) {
                    throw Exception("ret invalid=$ret")
                }
                if (ret == 2L) {
                    ThreadDispatcher.runOnMain { fn(2, null) }
                    return@postWithRedirect
                }
                val content = JsonUtils.getJsonObject(response.jsonBody!!, "content")
                ?: throw Exception("content empty")
                // A missing custom_token becomes an empty string, so parseUser decides whether it
                // is invalid; a null result ends in code 0 through the catch.
                val customToken = JsonUtils.getString(content, "custom_token") ?: ""
                val user = PlatformUserSelfData.parseUser(customToken) ?: throw Exception("content[custom_token] invalid,$content")
                ThreadDispatcher.runOnMain { fn(1, user) }
            } catch (e: Throwable) {
                ExceptionReporter.reportException(e.asStardustException("requestUser1Link_fail"))
                ThreadDispatcher.runOnMain { fn(0, null) }
            }
        }
    }

    fun requestUnlink(type: String, fn: (Boolean, String?) -> Unit) {
        val request = HttpRequest("POST", "", 1)
        RequestBuilder.postWithRedirect("/sdk/user1/unlink", SessionCounters.getCommonClient(), request, mapOf("type" to type), 7) { error, response, parser ->
            if (error != null) {
                ExceptionReporter.reportException(error.toError("requestUser1UnLink_fail"))
                ThreadDispatcher.runOnMain { fn(false, null) }
                return@postWithRedirect
            }
            try {
                val ret = JsonUtils.getLong(response!!.jsonBody!!, "ret")
                // A non-1 ret is reported together with the server's msg and answered with false
                // directly, without passing through the catch.
                if (ret != 1L) {
                    val msg = JsonUtils.getString(response.jsonBody!!, "msg")
                    ExceptionReporter.reportException(Exception("unlink fail,ret:$ret,msg:$msg"))
                    ThreadDispatcher.runOnMain { fn(false, null) }
                    return@postWithRedirect
                }
                val content = JsonUtils.getJsonObject(response.jsonBody!!, "content")
                ?: throw Exception("content empty")
                // The links string is handed to the callback as the server sent it, unparsed.
                val linkTypes = JsonUtils.getString(content, "links") ?: throw Exception("content[links] is empty")
                ThreadDispatcher.runOnMain { fn(true, linkTypes) }
            } catch (e: Throwable) {
                ExceptionReporter.reportException(e.asStardustException("requestUser1UnLink_fail"))
                ThreadDispatcher.runOnMain { fn(false, null) }
            }
        }
    }

    /**
     * Each path ends in exactly one sendAsync call, and it carries null on every failure.
     * Transport errors are not reported, but bad or missing content is, tagged by request kind.
     */
    private fun handleResponse(error: HttpError?, response: HttpResponse?, isTokenRequest: Boolean, event: Int) {
        if (error != null) {
            sendAsync(event, null)
            return
        }
        val errorTag = if (isTokenRequest) "requestUser1Token_fail" else "requestUser1Login_fail"
        val content = JsonUtils.getJsonObject(response!!.jsonBody!!, "content")
        if (content == null) {
            ExceptionReporter.reportException(SdkException(errorTag, "content empty"))
            sendAsync(event, null)
            return
        }
        val customToken = JsonUtils.getString(content, "custom_token") ?: ""
        val user = PlatformUserSelfData.parseUser(customToken)
        if (user == null) {
            ExceptionReporter.reportException(SdkException(errorTag, "content[custom_token] invalid,$content"))
            sendAsync(event, null)
            return
        }
        // Login replies never persist credentials; only a token reply overwrites the stored pair
        // with the new token and uid.
        if (isTokenRequest) {
            CredentialStore.saveCredentials(user.token, user.uid)
        }
        sendAsync(event, user)
    }

    companion object CredentialStore {
        // Stored as "token,uid"
        @JvmStatic
        fun getCredentials(): Pair<String, String>? {
            val storage = KVStore.instance!!
            val value = storage.getString(StorageKeys.sTokenKey) ?: return null
            // With limit 2, only the first comma splits, so "abc,u1,x" gives token "abc" and uid
            // "u1,x". A value with no comma gives one part and returns null.
            val parts = value.split(',', limit = 2)
            if (parts.size != 2) return null
            return Pair(parts[0], parts[1])
        }

        @JvmStatic
        fun saveCredentials(token: String, uid: String) {
            val storage = KVStore.instance!!
            // Any earlier pair is replaced, because one key holds a single "token,uid" string.
            storage.putString(StorageKeys.sTokenKey, "$token,$uid")
        }

        @JvmStatic
        fun clearCredentials(uid: String) {
            val current = getCredentials() ?: return
            // Credentials are removed only when the stored uid matches, so a call for a different
            // uid leaves the stored pair in place. Unreadable or missing values also return early.
            if (current.second != uid) return
            val storage = KVStore.instance!!
            storage.remove(StorageKeys.sTokenKey)
        }
    }
}
