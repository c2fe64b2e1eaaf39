/*
 * Runs a Google web sign-in in a Custom Tab and returns the resulting id_token to the caller.
 * loginWithGGWeb registers a receiver on the event bus under request code 6008, builds an OAuth
 * authorization URL that redirects to the SDK server, and starts this activity for result. The
 * activity opens the URL on its first resume. On the next resume it reads id_token from the intent
 * delivered through onNewIntent and finishes with ret 1, or with ret 0 and a message. The URL and
 * the started flag are kept in the saved instance state so they survive recreation.
 */
package com.pridavo.sdk.appauth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import com.pridavo.sdk.Stardust_ReceiverActivity
import com.pridavo.sdk.business.ActivityResultData
import com.pridavo.sdk.business.AppMetaSettings
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.UiHelper
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.logger.Logger2
import com.pridavo.sdk.common.util.randomAlphanumeric

class Stardust_AuthorizationActivity: Activity() {

	companion object {

		internal val logger = Logger2(Stardust_AuthorizationActivity::class)

		private const val KEY_AUTHORIZATION_URI = "auth_i"
		private const val KEY_AUTHORIZATION_STARTED = "auth_s"

		fun register(host: String) {
			Stardust_ReceiverActivity.host2ActivityClass[host] = Stardust_AuthorizationActivity::class.java
		}

		fun startActivityForResult(activity: Activity, uri: String, requestCode: Int) {
			logger.d("startActivityForResult,uri=$uri,requestCode=$requestCode")
			val intent = Intent(activity, Stardust_AuthorizationActivity::class.java)
			intent.putExtra(KEY_AUTHORIZATION_URI, uri)
			activity.startActivityForResult(intent, requestCode)
		}

		fun loginWithGGWeb(finish: (Map<String, String>?, Throwable?) -> Unit) {

			// A null intent, a ret other than 1 (a missing ret reads as 0) or an empty id_token
			// each report an exception; only a success passes a map holding id_token.
			val tmpEvent = eventBus.addReceiver { _, data: ActivityResultData, _ ->
				val intent = data.intent
				if (intent == null) {
					finish(null, Exception("intent is null"))
					return@addReceiver
				}
				val ret = intent.getIntExtra("ret", 0)
				val msg = intent.getStringExtra("msg")
				logger.d { "loginWithGGWeb ret: $ret, msg: $msg, data=${intent.extras}" }
				if (ret != 1) {
					finish(null, Exception(msg));
					return@addReceiver
				}
				val id_token = intent.getStringExtra("id_token")
				if (id_token.isNullOrEmpty()) {
					finish(null, Exception("login success but id_token is null"));
					return@addReceiver
				}

				finish(mapOf("id_token" to id_token), null)
			}
			// The same code 6008 is passed to startActivityForResult below, which pairs this
			// receiver with the request.
			UiHelper.putRequestCode(6008, tmpEvent)

			// This throws if there is no current activity, and by then the receiver is already
			// registered.
			val activity = AppContext.currentActivity!!
			val clientId = AppMetaSettings.webClientId
			val serverConfig = ServerConfig
			val redirectUri = serverConfig.buildUrl("/sdk/user1/gg_web")
			val random = randomAlphanumeric(16)
			val sessionInfo = serverConfig.loginManager
			// state is a random prefix followed by the session token
			startActivityForResult(
				activity,
				makeAuthorizationUri("https://accounts.google.com/o/oauth2/v2/auth", clientId, redirectUri, random + "^" + sessionInfo.getToken()),
				6008
			)
		}

		fun makeAuthorizationUri(authorizationEndpoint: String, clientId: String, redirectUri: String, state: String): String {
			val builder = StringBuilder(authorizationEndpoint)
			if (authorizationEndpoint.contains('?'))
				builder.append('&')
			else
				builder.append('?')

			return builder.append("client_id=").append(Uri.encode(clientId))
				.append("&response_type=code&scope=openid%20email%20profile")
				.append("&state=").append(Uri.encode(state))
				.append("&nonce=").append(randomAlphanumeric(16))
				.append("&redirect_uri=").append(Uri.encode(redirectUri))
				.toString()
		}
	}

	private var mAuthorizationStarted = false
	private var mAuthorizationUri: String? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Saved state comes before the launch extras, so a recreated activity keeps its started
		// flag.
		var state = savedInstanceState
		if (state == null)
			state = intent.extras
		logger.d("onCreate,state=$state")
		if (state == null) {
			val data = Intent()
			data.putExtra("ret", 0)
			data.putExtra("msg", "state is null")
			setResult(0, data)
			finish()
			return
		}

		mAuthorizationUri = state.getString(KEY_AUTHORIZATION_URI)
		mAuthorizationStarted = state.getBoolean(KEY_AUTHORIZATION_STARTED, false)

		logger.d("onCreate,mAuthorizationUri=$mAuthorizationUri")
		logger.d("onCreate,mAuthorizationStarted=$mAuthorizationStarted")

	}

	/**
	 * Replacing the intent lets onResume read the redirect's data instead of the original launch
	 * extras.
	 */
	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		setIntent(intent)
	}

	override fun onResume() {
		super.onResume()

		// The flag is set only after launchUrl succeeds. A missing URI makes Uri.parse fail, and
		// that failure is caught here and finishes the activity with ret 0.
		if (!mAuthorizationStarted) {

			try {
				val intent = CustomTabsIntent.Builder()
					.setShowTitle(false)
					.setUrlBarHidingEnabled(true)
					.build()
				intent.launchUrl(this, Uri.parse(mAuthorizationUri))
				mAuthorizationStarted = true
			} catch (e: Throwable) {
				val data = Intent();
				data.putExtra("ret", 0)
				data.putExtra("msg", e.message)
				setResult(0, data)
				finish()
			}
			return
		}

		// Back from the browser: the redirect carries the id_token
		val data = intent.data
		logger.d("onResume,data=$data")

		// Both a missing data URI and an empty parameter lead to ret 0.
		val id_token = data?.getQueryParameter("id_token")
		val dataIntent = Intent()
		if (id_token.isNullOrEmpty()) {
			dataIntent.putExtra("ret", 0)
			dataIntent.putExtra("msg", "data is null")
			setResult(0, dataIntent)
		} else {
			dataIntent.putExtra("ret", 1)
			dataIntent.putExtra("msg", "success")
			dataIntent.putExtra("id_token", id_token)
			setResult(RESULT_OK, dataIntent)
		}
		finish()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// Saving the flag keeps a recreated activity from opening the tab a second time.
		outState.putString(KEY_AUTHORIZATION_URI, mAuthorizationUri)
		outState.putBoolean(KEY_AUTHORIZATION_STARTED, mAuthorizationStarted)
	}

}
