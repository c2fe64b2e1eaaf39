/*
 * Holds process-wide Android state: the activity and application given to initialize, plus an
 * advertising id, which only this object can write.
 */
package com.pridavo.sdk.common

import android.app.Activity
import android.app.Application
import com.pridavo.sdk.common.storage.KVStore

object AppContext {

    // The activity given to initialize; nothing updates it afterwards.
    @Volatile
    var currentActivity: Activity? = null
        private set

    lateinit var application: Application
        private set

    @Volatile
    var adId: String? = null
        private set

    /**
     * application is lateinit, so reading it before this runs throws.
     */
    fun initialize(reporter: ExceptionReporter, activity: Activity) {
        currentActivity = activity
        application = activity.application
        KVStore.init()
    }

    fun setAdId(reporter: ExceptionReporter, adId: String) {
        this.adId = adId
    }
}
