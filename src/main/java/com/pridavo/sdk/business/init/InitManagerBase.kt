/*
 * Wires the SDK's startup to platform services: attachActivity binds the activity to AppContext,
 * loads the native bootstrapper, posts an OnBecomeActive event, routes errors to Crashlytics and
 * fetches the advertising id on a pool thread. initialize starts tracking, the init report flow
 * and consent, then logs FCM and installation tokens 30 seconds later. fetchRemoteConfig reports
 * its fetch-and-activate outcome as a status posted to an event receiver. Several members
 * dereference AppContext.currentActivity with !!, so they throw when it is null.
 */
package com.pridavo.sdk.business.init

import android.app.Activity
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.pridavo.sdk.Bootstrapper
import com.pridavo.sdk.Stardust_InitOptions
import com.pridavo.sdk.business.AppMetaSettings
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.UiHelper
import com.pridavo.sdk.business.ads.ConsentManager
import com.pridavo.sdk.business.push.AdjustTracker
import com.pridavo.sdk.business.push.sendLog
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ErrorHandler
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.storage.KVStore
import io.github.aakira.napier.Napier
import kotlin.time.Duration.Companion.seconds

open class InitManagerBase {
    open fun isEnabled(): Boolean {
        return AppMetaSettings.recordingScreen
    }

    open fun attachActivity(activity: Any?) {
        // The cast throws if activity is null or not an Activity, and the smart-cast result is
        // reused for the application below.
        AppContext.initialize(ExceptionReporter, activity as Activity)
        // The native library needs a context, so it is loaded once the activity is known.
        Bootstrapper.init()
        activity.application.registerActivityLifecycleCallbacks(PushHeartBeatLifecycle.getInstance())
        sendAsync(EventType.OnBecomeActive.ordinal, null, true)
        ServerConfig.appConfig.validate()
        // The Crashlytics user id comes from ServerConfig.deviceInfo.did and is set before the
        // error handler is installed.
        FirebaseCrashlytics.getInstance().setUserId(ServerConfig.deviceInfo.did)
        // Throwables go to Crashlytics as non-fatal records, while plain messages go through
        // sendLog.
        ExceptionReporter.setHandler(object : ErrorHandler {
            override fun onError(t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
            }

            override fun onMessage(msg: String) {
                sendLog(msg)
            }
        })
        // Runs last, on the pool, so the advertising id lookup never blocks attach.
        updateAdId()
    }

    open fun detachActivity(activity: Any?) {
    }

    open fun shouldReport(): Boolean {
        return false
    }

    /**
     * 60 * 12 = 720 seconds is the minimum cache age for fetch() with no argument; a fetch is
     * abandoned after 30 seconds.
     */
    fun configureRemoteConfig() {
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(
            FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(60 * 12)
                .setFetchTimeoutInSeconds(30).build()
        )
    }

    open fun fetchFcmToken() {
        // The listener is scoped to the current activity, so Firebase drops it when that activity
        // stops; the token is only logged.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(AppContext.currentActivity!!) {
                if (it.isSuccessful) {
                    Napier.d {
                        "fcmToken=${it.result}"
                    }
                }
            }
    }

    fun fetchInstallationToken() {
        // false asks for the cached installation token unless it has expired; the result is only
        // logged.
        FirebaseInstallations.getInstance().getToken(false)
            .addOnCompleteListener {
                if (it.isSuccessful && it.result != null) {
                    Napier.i {
                        "abToken=${it.result.token}"
                    }
                }
            }
    }

    // Posts a RemoteConfigResult to event [receiverId]: status 0 = failed, 1 = activated, 2 = throttled
    fun fetchRemoteConfig(receiverId: Int, minimumFetchIntervalInSeconds: Int?) {
        // The same listener serves both fetch variants below.
        val task = OnCompleteListener<Void> {
            if (!it.isSuccessful) {
                val msg = it.exception?.toString() ?: "fetch fail"
                InitReporter.logRemoteConfigError(msg)
                // Throttling is checked first so it yields status 2 with throttleEndTimeMillis,
                // and any other failure yields 0.
                if (it.exception is FirebaseRemoteConfigFetchThrottledException) {
                    val ex = it.exception as FirebaseRemoteConfigFetchThrottledException
                    sendAsync(receiverId, RemoteConfigResult(2, ex.throttleEndTimeMillis))
                }else{
                    sendAsync(receiverId, RemoteConfigResult(0))
                }
                return@OnCompleteListener
            }
            // Activation runs only after a successful fetch; for example, fetch ok then activate
            // ok posts RemoteConfigResult(1), while a failed activation posts 0.
            FirebaseRemoteConfig.getInstance().activate()
                .addOnCompleteListener {
                    if (!it.isSuccessful) {
                        val msg = it.exception?.toString() ?: "activate fail"
                        InitReporter.logRemoteConfigError(msg)
                        sendAsync(receiverId, RemoteConfigResult(0))
                    } else {
                        sendAsync(receiverId, RemoteConfigResult(1))
                    }
                }

        }
        // Null uses the 720-second interval from configureRemoteConfig, and a value such as 0
        // overrides it for this call.
        if (minimumFetchIntervalInSeconds == null) {
            FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener(task)
        } else {
            FirebaseRemoteConfig.getInstance().fetch(minimumFetchIntervalInSeconds.toLong())
                .addOnCompleteListener(task)
        }

    }

    open fun updateAdId() {
        ThreadDispatcher.executeOnPool {
            // getAdId returns null on any error, which ends the job with nothing stored or posted.
            val adId = getAdId() ?: return@executeOnPool
            // deviceInfo.adid is set before FAIDReady is posted.
            ServerConfig.deviceInfo.adid = adId
            sendAsync(EventType.FAIDReady.ordinal)
            AppContext.setAdId(ExceptionReporter, adId)
            // The !! throws on the pool thread if the default store does not exist yet.
            KVStore.instance!!.put("ad_id", adId)
        }
    }

    open fun initialize(@Suppress("UNUSED_PARAMETER") data: Stardust_InitOptions) {
        AdjustTracker.init()
        // The flow starts with "gp" set to "1" or "0" from the Google Play check.
        InitReporter.startFlow(
            extraBody = mutableMapOf(
                "gp" to if (UiHelper.isGooglePlayInstalled()) "1" else "0"
            )
        )
        ConsentManager.requestConsentIfNeeded()
        // Both token fetches run 30 seconds later, and fetchFcmToken then needs a non-null current
        // activity.
        ThreadDispatcher.scheduleOnPool(30.seconds){
            fetchFcmToken()
            fetchInstallationToken()
        }
    }

    open fun runAfterInit(fn: () -> Unit) {
        // fn runs before the native check, so an exception from fn skips checkNative.
        fn()
        InitSteps.checkNative()
    }

    companion object {
        /**
         * The install marker sent with the whitelist check: the stored first-open time (seconds);
         * null before the default store exists.
         */
        fun initId(): String? {
            // Without the default store there is no flow state to read.
            if (KVStore.instance == null) return null
            return InitReporter.getFlowState().second
        }

        fun setUserProperty2(key: String, value: String) {
            // Throws if no activity is current.
            FirebaseAnalytics.getInstance(AppContext.currentActivity!!).setUserProperty(key, value)
        }

        fun getRemoteString(k: String): String = FirebaseRemoteConfig.getInstance().getString(k)

        /**
         * Catches every Throwable, including a null current activity, reports it and returns null.
         */
        fun getAdId(): String? = try {
            @Suppress("DEPRECATION") AdvertisingIdClient.getAdvertisingIdInfo(AppContext.currentActivity!!)
                .id
        } catch (e: Throwable) {
            ExceptionReporter.reportException(e)
            null
        }
    }
}
