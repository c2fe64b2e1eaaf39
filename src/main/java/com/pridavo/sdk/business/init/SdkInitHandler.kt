/*
 * Handles the SDK's lifecycle and init events on the event bus. It reacts to activity create and
 * resume, runs one-time SDK initialization when an Init event arrives, forwards review requests
 * and records FAID readiness as a cached push event. handlers() maps each event type to a method,
 * and Init and FAIDReady are chained with .on(...) to OnCreate/OnBecomeActive and Login. The
 * created and inited flags guard against repeated setup, and the shared InitManager controller
 * does the actual work for both this class and the AB-test handler.
 */
package com.pridavo.sdk.business.init

import com.pridavo.sdk.Stardust_DataInit
import com.pridavo.sdk.Stardust_InitOptions
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.ConfigLoader
import com.pridavo.sdk.business.DialogHelper
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.down.DownEvent
import com.pridavo.sdk.business.push.PushEventHub
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.LocaleInfo
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandlerBase
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventListener
import com.pridavo.sdk.common.event.EventProvider
import com.pridavo.sdk.common.event.EventReceiver
import com.pridavo.sdk.common.event.QueuedEventHandler
import com.pridavo.sdk.common.event.sendCallback
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.logger.Logger2
import com.pridavo.sdk.common.util.DigestUtils

class SdkInitHandler : EventProvider {
    companion object {
        private val logger = Logger2(SdkInitHandler::class)
    }

    //region fields
    private var created =false
    /**
     * Set true only inside the init completion callback; after that, any Init event skips setup
     * and replies at once with freshly built data.
     */
    private var inited = false
    /**
     * The AB-test handler below shares this controller, so remote-config steps in both act on the
     * same manager.
     */
    private val controller = InitManager(this)
    private val abTestHandler = AbTestInitHandler(controller,logger)
    
    //endregion
    
    //region events
    override fun handlers() =
        listOf<EventHandlerBase<*, *>>(
            EventReceiver(EventType.OnCreate.ordinal,::onCreate),
            EventReceiver(EventType.OnResume.ordinal,::onResume),
            QueuedEventHandler(EventType.Init.ordinal,::callInit)
                .on(EventType.OnCreate.ordinal, EventType.OnBecomeActive.ordinal),
            QueuedEventHandler(EventType.RequestView.ordinal,::callRequestReview),
            EventReceiver(EventType.FAIDReady.ordinal, ::onFAIDReady)
                .on(EventType.Login.ordinal)
        )
    
    override fun observers() = emptyList<EventListener<*>>()
    
    //endregion
    
    override fun attach(queue: EventBus) {
        // Registers the AB-test handler and an activity-result source on the same bus so they
        // receive their own events alongside this provider.
        queue.registerManager(abTestHandler)
        queue.registerManager(InitManager.ActivityResultEventSource())
    }
    
    fun onResume(i: Int, o: Any?, g: EventHandlerContext) {
        logger.debug { "onResume" }
        DialogHelper.init()
        // Drops any events of this type still queued once the resume has been handled.
        g.eventQueue.clearEvents(i)
    }
    
    fun onCreate(i: Int, o: Any?, g: EventHandlerContext) {
        logger.debug { "onCreate - ${DigestUtils.isDebuggable()} - ${ServerConfig.startTimeMillis}" }
        // A second OnCreate is reported as an exception and ignored, so crash providers, activity
        // attachment, init tasks and auto start happen once.
        if (created) {
            ExceptionReporter.instance.reportException(SdkException("duplicate onCreate"))
            return
        }
        created = true
        
        //crash report
        ExceptionReporter.instance.apply {
            // Debuggable builds map an event id to its EventType name, and an out-of-range id
            // yields null; other builds use the number itself, so id 3 becomes "3".
            eventNameProvider = fun(it): String? {
                if (DigestUtils.isDebuggable())
                    return runCatching { EventType.values()[it].name }.getOrNull()
                return it.toString()
            }
            messageProvider = fun(it): String? {
                // An out-of-range result-code ordinal falls back to ResultCode.Unknown before its
                // text is resolved.
                return ConfigLoader.resolveText(runCatching { ResultCode.values()[it] }.getOrDefault(ResultCode.Unknown))
            }
        }
        
        // The OnCreate payload is handed to the controller as the activity.
        controller.attachActivity(o)
        
        //init something
        InitSteps.startInitTasks()
        
        //auto start
        val appConfig = ServerConfig.appConfig
        // On auto start, the SDK starts itself on the main thread, and login is attempted only when
        // init returns 1.
        if (appConfig.autoStart) {
            ThreadDispatcher.postToMain {
                Stardust_SDK.init(
                    ServerConfig.deviceInfo.packageVersion
                ) { ret, msg, data ->
                    logger.info { "autoStart init callback, ret=$ret" }
                    if (ret == 1) {
                        Stardust_SDK.login { ret, msg, data ->
                            logger.debug { "autoStart login callback, ret=${ret}" }
                        }
                    }
                }
            }
        }
        
        DownEvent.syncAll()
    }
    
    //region methods
    fun callInit(
        i: Int,
        options: Stardust_InitOptions,
        g: EventHandlerContext
    ): Unit {
        logger.debug { "callInit,inited=$inited" }
        // Builds the init result. started is true only when the OS name is "android" and
        // ServerConfig.started holds true.
        val cb = {
            val data = Stardust_DataInit(
                platform = LocaleInfo.platform,
                did = ServerConfig.deviceInfo.did,
                appv = options.appv,
                ver = ServerConfig.deviceInfo.packageVersion,
                sdkVersion = ServerConfig.deviceInfo.sdkVersion,
                groups = ServerConfig.appConfig.userGroups.joinToString(","),
                debugMode = DigestUtils.isDebuggable(),
                started = LocaleInfo.osName == "android" && ServerConfig.started.value,
                loadAccount = false
            )
            inited = true
            logger.debug { "callInit,inited=$inited,data=$data" }
            sendCallback(i, 1, ResultCode.Success.ordinal, data)
        }
        // Order matters: the app version is stored first, remote config is configured and applied
        // before initialize, and started is read from the controller only after initialize. The
        // callback is deferred until the controller signals init is done.
        if (!inited) {
            ServerConfig.deviceInfo.appVersion = options.appv
            controller.configureRemoteConfig()
            abTestHandler.applyRemoteConfig()
            controller.initialize(options)
            ServerConfig.started.value = controller.isEnabled()
            abTestHandler.registerRemoteConfig()
            controller.runAfterInit(cb)
        } else {
            cb.invoke()
        }
    }
    
    /**
     * The Unit payload carries nothing; the controller handles the review prompt.
     */
    fun callRequestReview(i: Int, unit: Unit, g: EventHandlerContext): Unit {
        controller.promptReview()
    }

    fun onFAIDReady(i: Int, arg: Pair<Int, String?>?, g: EventHandlerContext) {
        // A null pair gives a null code, which falls to the else branch.
        val info = arg?.first;
        val data = when (info) {
            1 ->  mapOf<String, String>()
            2 -> mapOf("mst" to arg!!.second)

            // Codes 3 and unknown codes are sent only for a user registered within the last 2
            // days. Codes 1 and 2 always send.
            3 -> if (ServerConfig.loginManager.hasRegInfoWithinDays(2)) {
                mapOf("rg" to arg!!.second)
            } else {
                return
            }

            else -> if (ServerConfig.loginManager.hasRegInfoWithinDays(2)) {
                mapOf()
            } else return
        }

        // Queued on the push client in full mode under the "faid" event rather than sent directly.
        ServerConfig.pushClient.cacheEvent(
            "/flowsdk/event",
            mapOf("event" to "faid", "data" to data),
            mode = PushEventHub.MODE_FULL
        )
    }
    //endregion
}
