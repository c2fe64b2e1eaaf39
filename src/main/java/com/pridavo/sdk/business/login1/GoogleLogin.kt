/*
 * Signs in with Google and reports either a map holding id_token or an error. When
 * AppMetaSettings.googleWebLoginEnabled is set, request hands everything to the web flow.
 * Otherwise it builds a client, registers an eventBus receiver whose returned request code routes
 * the later result back, and tries silentSignIn. onSignInResult then posts a successful task
 * straight to that receiver, or launches the sign-in screen, whose activity result reaches the
 * same receiver as ActivityResultData. handleSignInTask turns the finished task into the
 * callback's data or error, and each step dereferences AppContext.currentActivity with !!.
 */
package com.pridavo.sdk.business.login1

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.pridavo.sdk.appauth.Stardust_AuthorizationActivity
import com.pridavo.sdk.business.ActivityResultData
import com.pridavo.sdk.business.AppMetaSettings
import com.pridavo.sdk.business.UiHelper
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.logger.Logger2

class GoogleLogin : LoginProvider {

    override fun request(finish: (Map<String, String>?, Throwable?) -> Unit) {

        if (AppMetaSettings.googleWebLoginEnabled) {
            Stardust_AuthorizationActivity.loginWithGGWeb(finish)
            return
        }

        requestGoogleLogin(createClient()) { task, err ->
            if (err != null) {
                finish(null, err)
                return@requestGoogleLogin
            }
            // task is non-null here, because every call of finish without an error passes a task.
            return@requestGoogleLogin handleSignInTask(task!!, finish)
        }
    }

    //请求google登录
    fun requestGoogleLogin(
        client: GoogleSignInClient,
        finish: (task: Task<GoogleSignInAccount>?, error: Throwable?) -> Unit
    ) {
        //注册监听函数
        val requestCode = eventBus.addReceiver { _, data: Any?, _ ->
            if (data is ActivityResultData) {
                // Reached after the sign-in screen started by onSignInResult returns its activity
                // result.
                if (data.intent == null) {
                    finish(null, Exception("gp signIn callback but data intent is null"))
                    return@addReceiver
                }
                // The listener is tied to the current activity, so the Tasks API drops it if that
                // activity stops before the account task finishes.
                GoogleSignIn.getSignedInAccountFromIntent(data.intent).addOnCompleteListener(
                    AppContext.currentActivity!!
                ) { task -> finish(task, null) }
                return@addReceiver
            }
            // Any other data is taken as the successful silent sign-in task that onSignInResult
            // posts with sendAsync.
            val task = data as Task<GoogleSignInAccount>
            return@addReceiver finish(task, null)
        }

        //开始登录
        client.silentSignIn().addOnCompleteListener(AppContext.currentActivity!!) { task ->
            onSignInResult(requestCode, client, task!!)
        }
    }

    //处理google登录结果
    fun handleSignInTask(
        t: Task<GoogleSignInAccount>,
        callback: (data: Map<String, String>?, error: Throwable?) -> Unit
    ) {
        if (t.isSuccessful) {
            val account = extractAccount(t)
            // A missing account, including one lost in extractAccount, is reported the same way as
            // a missing token.
            val idToken = account?.idToken
            if (idToken == null) {
                callback(null, Exception("gg login idToken empty"))
            } else {
                callback(mapOf("id_token" to idToken), null)
            }
        } else {
            callback(null, t.exception)
        }
    }

    private fun extractAccount(t: Task<GoogleSignInAccount>): GoogleSignInAccount? {
        return try {
            // getResult rethrows the task's failure as ApiException; every throwable is reported
            // and turned into null.
            t.getResult(ApiException::class.java)
        } catch (th: Throwable) {
            ExceptionReporter.instance.reportException(th)
            null
        }
    }

    companion object GoogleClientFactory {

        val logger = Logger2(GoogleLogin::class)

        /**
         * Runs once when the companion is first loaded, registering the gg_web key for the web
         * flow.
         */
        init {
            Stardust_AuthorizationActivity.register("gg_web")
        }

        /**
         * Requests an ID token for AppMetaSettings.webClientId plus the email, with the client
         * bound to the current activity.
         */
        fun createClient(): GoogleSignInClient {
            logger.d { "google web client-${AppMetaSettings.webClientId}" }
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            val gso: GoogleSignInOptions =
                GoogleSignInOptions.Builder(com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(AppMetaSettings.webClientId)
                    .requestEmail()
                    .build()
            // Build a GoogleSignInClient with the options specified by gso.
            return GoogleSignIn.getClient(AppContext.currentActivity!!, gso)
        }

        fun onSignInResult(
            requestCode: Int,
            client: GoogleSignInClient,
            task: Task<GoogleSignInAccount>
        ) {
            // A silent success skips the UI. Otherwise code 6008 is mapped to the receiver's
            // request code, so that the activity result arriving with 6008 can be routed back to
            // this receiver.
            if (task.isSuccessful) {
                //登录成功，直接回调事件
                sendAsync(requestCode, task, true)
            } else {
                //未登录，唤起界面
                UiHelper.putRequestCode(6008, requestCode)
                AppContext.currentActivity!!
                    .startActivityForResult(client.getSignInIntent(), 6008)
            }
        }
    }


}
