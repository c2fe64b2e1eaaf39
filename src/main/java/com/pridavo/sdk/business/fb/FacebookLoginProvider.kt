/*
 * Signs in with Facebook for public_profile and email. It returns either an access-token map to a
 * caller's callback or, through sendAsync keyed by a request code, the account email. A
 * still-valid current token skips the login dialog. Otherwise a one-shot handler is stored in
 * callbackHolder. The Facebook callback registered on CallbackManagerHolder's manager takes that
 * handler and clears it on success, cancel or error. The email path then checks the granted
 * permissions and runs a Graph "me" request whose reply is reduced to the email or an error.
 */
package com.pridavo.sdk.business.fb

import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.login1.LoginProvider
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.event.EventException
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.logger.Logger2
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import org.json.JSONObject

/***
 * 提供 fb login 的 function
 * */

class FacebookLoginProvider : LoginProvider {

    /**
     * An unexpired current token is returned at once; otherwise the result arrives through
     * FinishCallback after the activity result reaches CallbackManagerHolder.
     */
    override fun request(finish: (params: Map<String, String>?, err: Throwable?) -> Unit) {
        AccessToken.getCurrentAccessToken()?.takeUnless { it.isExpired }?.let {
            finish.invoke(mapOf("access_token" to it.token), null)
            return
        }
        // The first access to callbackHolder runs its lazy block, so the Facebook callback is
        // registered before the login dialog starts.
        callbackHolder.value = FinishCallback(finish)
        //权限列表
        val request = mutableListOf("public_profile", "email")
        // The !! throws NullPointerException when no activity is current.
        LoginManager.getInstance().logInWithReadPermissions(AppContext.currentActivity!!, request)
    }

    //通过事件返回邮箱账号
    fun loginForResult(requestCode: Int) {
        //如果已经登录了
        AccessToken.getCurrentAccessToken()?.takeUnless { it.isExpired }?.let {
            // An already-valid token goes straight to the permission check, so no dialog is shown.
            fetchProfileIfEmailGranted(it, requestCode)
            return
        }
        callbackHolder.value = AccessTokenCallback(requestCode, this)
        //权限列表
        val request = listOf("public_profile", "email")
        LoginManager.getInstance().logInWithReadPermissions(AppContext.currentActivity!!, request)
    }

    private fun fetchProfileIfEmailGranted(token: AccessToken, requestCode: Int) {
        // The user can decline email in the dialog even though it was requested, so the granted
        // set is checked before the profile is queried.
        if (token.permissions.contains("email")) {
            requestProfile(token, requestCode)
        } else {
            sendAsync(requestCode, Pair(null, Exception("fb permissions no email, ${token.permissions}")))
        }
    }

    private fun requestProfile(token: AccessToken, requestCode: Int) {
        //请求详情
        GraphRequest.newMeRequest(token) { json, response -> onProfileFetched(requestCode, json, response) }.apply {
            // Only id, name and email are requested, and onProfileFetched reads just email.
            parameters = Bundle().apply {
                putString("fields", "id, name, email")
            }
        }.executeAsync()

    }

    /**
     * Adapts the login outcome to the email flow: an error goes out through sendAsync, and a token
     * goes on to the permission check.
     */
    class AccessTokenCallback(private val requestCode: Int, private val provider: FacebookLoginProvider) : (AccessToken?, Throwable?) -> Unit {
        override fun invoke(t: AccessToken?, err: Throwable?) {
            if (err != null) {
                sendAsync(requestCode, Pair(null, err))
            } else {
                provider.fetchProfileIfEmailGranted(t!!, requestCode)
            }
        }
    }

    /**
     * Adapts the login outcome to request's callback by wrapping the token string under
     * "access_token".
     */
    class FinishCallback(private val finish: (params: Map<String, String>?, err: Throwable?) -> Unit) : (AccessToken?, Throwable?) -> Unit {
        override fun invoke(p1: AccessToken?, err: Throwable?) {
            if (err != null) {
                finish.invoke(null, err)
            } else {
                finish.invoke(mapOf("access_token" to p1!!.token), null)
            }
        }
    }

    companion object {
        private val logger = Logger2(FacebookLoginProvider::class)

        // FB login 回调时把 AccessToken 或错误交给当前等待中的回调
        private val callbackHolder: AtomicRef<((AccessToken?, Throwable?) -> Unit)?> by lazy {
            atomic<((AccessToken?, Throwable?) -> Unit)?>(null).also {
                val callback = object : FacebookCallback<LoginResult> {
                    override fun onSuccess(result: LoginResult) {
                        logger.info { "login success" }
                        // getAndSet(null) hands the result to at most one waiting handler and
                        // clears it, so a later login event with no new request is dropped.
                        callbackHolder.getAndSet(null)
                                ?.invoke(result.accessToken, null)
                    }

                    override fun onCancel() {
                        logger.info { "login cancel" }
                        // A cancel is reported as an EventException that carries the ordinal of
                        // ResultCode.LoginCancel.
                        callbackHolder.getAndSet(null)?.invoke(null, EventException(ResultCode.LoginCancel.ordinal, "login cancel"))
                    }

                    override fun onError(error: FacebookException) {
                        logger.info(error) { "login error" }
                        callbackHolder.getAndSet(null)?.invoke(null, error)
                    }
                }
                LoginManager.getInstance().registerCallback(CallbackManagerHolder.CallbackManager, callback)
            }
        }

        private fun onProfileFetched(
                requestCode: Int,
                json: JSONObject?,
                response: GraphResponse?
        ) {
            if (json == null) {
                logger.warn { "login success but me is null" }
                sendAsync(requestCode, Pair(null, Exception("login success but json is null")))
                return
            }
            // optString gives an empty string when the key is absent, so a missing email and an
            // empty email both end in the same error.
            val email = json.optString("email")
            if (email.isNullOrEmpty()) {
                sendAsync(requestCode, Pair(null, Exception("login success but email is null")))
                return
            }
            sendAsync(requestCode, Pair(email, null))
        }
    }
}
