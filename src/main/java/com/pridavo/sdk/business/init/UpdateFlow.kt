package com.pridavo.sdk.business.init

import android.content.Intent
import android.net.Uri
import com.pridavo.sdk.common.AppContext
import io.github.aakira.napier.Napier

/**
 * App update prompt through the Play Store page of this app. A mandatory update is offered again on
 * every resume until the app is updated (which restarts the process).
 */
class UpdateFlow {

    /**
     * Called on every resume: reopens the store page while a mandatory update is pending.
     */
    fun check() {
        if (mandatoryPending) {
            Napier.d { "UpdateFlow: mandatory update still pending" }
            launch(true)
        }
    }

    fun launch(mandatory: Boolean) {
        if (mandatory) {
            mandatoryPending = true
        }
        val activity = AppContext.currentActivity ?: return
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)
        )
        try {
            InitManager.startActivityWithLog(activity, intent)
        } catch (e: Throwable) {
            Napier.e(e) { "UpdateFlow startActivity error" }
        }
    }

    companion object {
        @Volatile
        private var mandatoryPending = false
    }
}
