/*
 * Signs the player in with Google Play Games and hands the caller a map holding the server auth
 * code. request builds a client that asks for a server auth code, then trySilentSignIn registers
 * an event-bus receiver and attempts silent sign-in. If silent sign-in fails, the interactive
 * sign-in activity is started with code 6005, and its result reaches the same receiver as
 * ActivityResultData. Both paths end in handleSignInTask, which checks the account and auth code
 * and attaches Games popups to the current activity's window. Every step dereferences
 * AppContext.currentActivity with !!, so an activity must be current throughout.
 */
package com.pridavo.sdk.business.login1

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.drive.Drive
import com.google.android.gms.games.Games
import com.google.android.gms.tasks.Task
import com.safedk.android.utils.Logger
import com.pridavo.sdk.business.ActivityResultData
import com.pridavo.sdk.business.AppMetaSettings
import com.pridavo.sdk.business.UiHelper
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.logger.Logger2

class GooglePlayLogin : LoginProvider {
    override fun request(finish: (Map<String, String>?, Throwable?) -> Unit) {
        val client = createClient(false)
        if (client == null) {
            // createClient(false) returns null when no web client id is configured.
            finish.invoke(null, Exception("gp login client is null"))
            return
        }
        trySilentSignIn(client) { task, err ->
            if (err != null) {
                finish.invoke(null, err)
            } else {
                handleSignInTask(task!!, finish)
            }
        }
    }

    internal fun trySilentSignIn(client: GoogleSignInClient, finish: (Task<GoogleSignInAccount>?, Throwable?) -> Unit) {
        // Receives either the silent sign-in task or the result of the interactive sign-in activity
        val requestCode = eventBus.addReceiver { _, data: Any?, _ ->
            if (data is ActivityResultData) {
                if (data.intent == null) {
                    finish.invoke(null, Exception("gp signIn callback but data intent is null"))
                } else {
                    // The sign-in intent is turned into a task, and its completion listener is
                    // bound to the current activity.
                    GoogleSignIn.getSignedInAccountFromIntent(data.intent)
                        .addOnCompleteListener(AppContext.currentActivity!!) { task -> finish.invoke(task, null) }
                }
            } else {
                // Anything that is not an activity result is cast to a sign-in task;
                // onSilentSignInComplete posts such a task here through sendAsync.
                finish.invoke(data as Task<GoogleSignInAccount>, null)
            }
        }
        client.silentSignIn().addOnCompleteListener(AppContext.currentActivity!!) { task ->
            onSilentSignInComplete(requestCode, client, task)
        }
    }

    private fun onSilentSignInComplete(requestCode: Int, client: GoogleSignInClient, task: Task<GoogleSignInAccount>) {
        if (task.isSuccessful) {
            // The successful task goes to the receiver registered under requestCode, so the silent
            // and interactive paths meet in the same finish callback.
            sendAsync(requestCode, task, true)
            return
        }
        // Silent sign-in failed, fall back to the interactive sign-in screen
        UiHelper.putRequestCode(6005, requestCode)
        startActivityForResultSafely(AppContext.currentActivity!!, client.signInIntent, 6005)
    }

    private fun startActivityForResultSafely(activity: Activity, intent: Intent?, requestCode: Int) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V")
        if (intent == null) return
        activity.startActivityForResult(intent, requestCode)
    }

    private fun handleSignInTask(task: Task<GoogleSignInAccount>, function: (Map<String, String>?, Throwable?) -> Unit) {
        if (!task.isSuccessful) {
            function.invoke(null, task.exception)
            return
        }
        val account = getAccountFromTask(task)
        val authCode = account?.serverAuthCode
        // A missing account, for example when getAccountFromTask caught an error, or a missing
        // auth code both end here with one error message.
        if (authCode == null || account == null) {
            function.invoke(null, Exception("gp login authCode empty"))
            return
        }
        val client = Games.getGamesClient(AppContext.currentActivity!!, account)
        client.setViewForPopups(AppContext.currentActivity!!.window.decorView)
        // The caller receives a single entry keyed "auth_code".
        function.invoke(mapOf("auth_code" to authCode), null)
    }

    private fun getAccountFromTask(task: Task<GoogleSignInAccount>): GoogleSignInAccount? {
        return try {
            // getResult rethrows a failed task's error as ApiException. Any throwable is reported,
            // and null is returned instead of propagating it.
            task.getResult(ApiException::class.java)
        } catch (t: Throwable) {
            ExceptionReporter.reportException(t)
            null
        }
    }

    companion object {
        private val logger = Logger2(GooglePlayLogin::class)

        /**
         * With isAppFolder set, the client requests the Drive app-folder scope and no server auth
         * code. Otherwise a non-empty webClientId is required to request one.
         */
        fun createClient(isAppFolder: Boolean): GoogleSignInClient? {
            val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
            if (isAppFolder) {
                builder.requestScopes(Drive.SCOPE_APPFOLDER)
            } else {
                val webClientId = AppMetaSettings.webClientId
                // An empty id yields null, which request turns into the "gp login client is null"
                // error.
                if (webClientId.length == 0) {
                    return null
                }
                logger.log { "google web client-" + webClientId }
                builder.requestServerAuthCode(webClientId)
            }

            return GoogleSignIn.getClient(AppContext.currentActivity!!, builder.build())
        }
    }
}
