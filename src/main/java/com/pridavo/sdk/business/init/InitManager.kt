/*
 * Wires the SDK's startup to Firebase, Facebook and Play services, and answers review requests.
 * initialize starts trackers and a StartupTask before handing off to the base class.
 * attachActivity tags analytics with the device id. applyRemoteConfig copies remote-config strings
 * into the DNS override and AppMetaSettings flags. promptReview picks between the in-app review
 * flow and the Play Store page; every path that ends reports through sendCallback under
 * EventType.RequestView with ResultCode.Success.
 */
package com.pridavo.sdk.business.init

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.ads.AdSettings
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.safedk.android.utils.Logger
import com.pridavo.sdk.Stardust_InitOptions
import com.pridavo.sdk.business.AppMetaSettings
import com.pridavo.sdk.business.DialogHelper
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ActivityResultData
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.LifecycleEventIds
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.WhiteDeviceChecker
import com.pridavo.sdk.business.fb.CallbackManagerHolder
import com.pridavo.sdk.business.push.FacebookTracker
import com.pridavo.sdk.business.push.FirebaseTracker
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandlerBase
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventListener
import com.pridavo.sdk.common.event.EventProvider
import com.pridavo.sdk.common.event.EventReceiver
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.event.sendCallback
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.http.HostOverrideDns
import io.github.aakira.napier.Napier

class InitManager(val manager: SdkInitHandler) : InitManagerBase() {

    /**
     * Runs the base attach first, then makes the device id both the analytics user id and the
     * "did" user property, so events can be matched to the server-side device record.
     */
    override fun attachActivity(activity: Any?) {
        super.attachActivity(activity)
        FirebaseTracker.instance.initAnalytics()
        FirebaseTracker.instance.runSafely { fa ->
            fa.setUserId(ServerConfig.deviceInfo.did)
            fa.setUserProperty("did", ServerConfig.deviceInfo.did)
        }
        // The ad metadata calls are posted to the main thread, so they run later than the
        // analytics setup above.
        ThreadDispatcher.postToMain {
            AdSettings.setDataProcessingOptions(arrayOf())
            DialogHelper.applyAdMetadata();
        }
    }

    /**
     * The base detach is not called here; the only work is re-running DialogHelper.init.
     */
    override fun detachActivity(activity: Any?) {
        DialogHelper.init()
    }

    fun createEventHandler(): EventProvider {
        return ActivityResultEventSource();
    }

    fun applyRemoteConfig() {
        // An empty remote value, for example when nothing was fetched, falls back to the built-in
        // SdkConfig.serverIp, so the DNS override always gets an address.
        var serverIp = getRemoteString("api_ip");
        if (serverIp.isEmpty()) {
            serverIp = SdkConfig.serverIp
        }
        HostOverrideDns.update(ServerConfig.domain.value, serverIp)
        // Each flag changes only on an exact match, such as "1" or "0"; any other value, including
        // empty, leaves the current AppMetaSettings value untouched.
        if ("1" == getRemoteString("ad_admob_disable")) {
            Napier.d { "remote-config[ad_admob_disable]" }
            AppMetaSettings.ready = true
        }
        if ("0" == getRemoteString("ad_bigo_enable")) {
            Napier.d { "remote-config[ad_bigo_enable]=0" }
            AppMetaSettings.overlayEnabled = false
        }
        if ("1" == getRemoteString("touch_event_enable")) {
            AppMetaSettings.initialized = true
        }
        if ("1" == getRemoteString("gg_web_login_enable")) {
            AppMetaSettings.googleWebLoginEnabled = true;
        }
    }

    fun promptReview() {
        // Only the exact value "1" skips the in-app flow. Because requestReviewFlow returns true
        // on every call, the Play Store page opens only in that case.
        if ("1" != FirebaseRemoteConfig.getInstance().getString("review_shop")) {
            if (requestReviewFlow()) {
                return;
            }
        }
        openPlayStore();
    }

    /**
     * Needs a non-null current activity, or the !! throws. The result arrives later through
     * onReviewFlowResult, so the returned true means only that the request started.
     */
    fun requestReviewFlow(): Boolean {
        val activity = AppContext.currentActivity!!
        val manager = ReviewManagerFactory.create(activity)
        val task = manager.requestReviewFlow()
        task.addOnCompleteListener { onReviewFlowResult(manager, it) }
        return true
    }

    private fun onReviewFlowResult(
        manager: ReviewManager,
        task: Task<ReviewInfo>
    ) {
        // Both branches end in the same success callback, so the caller cannot tell whether the
        // review UI was shown.
        if (task.isSuccessful) {
            // We can get the ReviewInfo object
            val reviewInfo = task.result
            val flow = manager.launchReviewFlow(AppContext.currentActivity!!, reviewInfo)
            flow.addOnCompleteListener { onReviewFlowComplete(it) }
        } else {
            // There was some problem, continue regardless of the result.
            ExceptionReporter.reportException(task.exception!!)
            // The failure is reported to the exception reporter, yet ResultCode.Success is sent,
            // so callers waiting on RequestView are still released.
            sendCallback(
                EventType.RequestView.ordinal,
                1,
                ResultCode.Success.ordinal
            )
        }
    }

    private fun onReviewFlowComplete(task: Task<Void>) {
        sendCallback(
            EventType.RequestView.ordinal,
            1,
            ResultCode.Success.ordinal
        )
    }

    fun openPlayStore() {
        val intent = Intent(Intent.ACTION_VIEW)
        // The package name of the current activity makes up the store URL, and setPackage limits
        // the intent to the Play Store app.
        intent.data =
            Uri.parse("https://play.google.com/store/apps/details?id=" + AppContext.currentActivity!!.packageName)
        intent.setPackage("com.android.vending")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivityWithLog(
            AppContext.currentActivity!!,
            intent
        )
        sendCallback(
            EventType.RequestView.ordinal,
            1,
            ResultCode.Success.ordinal
        )
    }

    /**
     * The app instance id arrives asynchronously. When it is non-null it is stored as faid and
     * FAIDReady is sent, which can happen before or after super.initialize returns.
     */
    override fun initialize(data: Stardust_InitOptions) {
        FacebookTracker.instance.initLogger()
        FirebaseTracker.instance.runSafely { analytics ->
            analytics.appInstanceId.addOnSuccessListener { k: String? ->
                if (k != null) {
                    ServerConfig.deviceInfo.faid = k;
                    sendAsync(EventType.FAIDReady.ordinal, async = true);
                }
            }
        }
        StartupTask().start();
        super.initialize(data)
    }

    override fun runAfterInit(fn: () -> Unit) {
        // When enabled, fn runs only after the device check reports success through the event bus;
        // a failed check ends the process with exit code 1.
        if (this.isEnabled()) {
            val receiver = eventBus.addReceiver { _: Int, success: Boolean, _: EventHandlerContext ->
                if (success) {
                    fn();
                } else {
                    System.exit(1);
                }
            }
            WhiteDeviceChecker.checkWhiteDevice(receiver);
        } else {
            fn()
        }
        // Runs right after fn or after the check is started, without waiting for the asynchronous
        // result.
        InitSteps.checkNative();
    }

    /**
     * Registers a single receiver and no observers; attach does nothing with the bus.
     */
    class ActivityResultEventSource : EventProvider {
        override fun attach(queue: EventBus) {}
        override fun handlers(): List<EventHandlerBase<*, *>> {
            // Forwards activity results posted under LifecycleEventIds.activityResult to the
            // callback manager.
            return listOf(EventReceiver(LifecycleEventIds.activityResult, ::onActivityResult))
        }

        override fun observers(): List<EventListener<*>> = emptyList()

        private fun onActivityResult(index: Int, data: ActivityResultData, context: EventHandlerContext) {
            Napier.d { "onActivityResult - $data" }
            CallbackManagerHolder.handleActivityResult(data)
        }
    }

    companion object {
        fun setUserProperty(key: String, value: String) {
            FirebaseTracker.instance.runSafely { it.setUserProperty(key, value) }
        }

        fun getRemoteString(k: String): String = FirebaseRemoteConfig.getInstance().getString(k)

        @JvmStatic
        fun startActivityWithLog(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
