package com.pridavo.sdk.business

import android.content.Intent
import android.net.Uri
import com.pridavo.sdk.BuilderUtils
import com.pridavo.sdk.business.ads.AdProviders
import com.pridavo.sdk.business.init.UpdateFlow
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.util.getBundleString
import com.pridavo.sdk.helper.MetaDataReader
import com.pridavo.sdk.helper.dialog.NoticeDialog

object DialogHelper {
/**
 * Runs on the main thread. A mandatory prompt always shows an update NoticeDialog; an optional
 * one shows it only when a url is given. Its OK button opens the url.
 */
fun showUpdateDialog(mandatory: Boolean, url: String?) {
    ThreadDispatcher.runOnMain {
        if (mandatory) {
            // Without a url the store page of this app is shown.
            val updateUrl = url.orEmpty().ifEmpty {
                BuilderUtils.newBuilder("https://play.google.com/store/apps/details?id=").append(AppContext.currentActivity!!.packageName).toString()
            }
            NoticeDialog("", mandatory).setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl))).show()
        } else {
            // An optional prompt with a null or empty url starts the update flow instead of a
            // dialog.
            if (url == null || url.isEmpty()) UpdateFlow().launch(mandatory) else NoticeDialog("", mandatory).setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url))).show()
        }
    }
}

fun applyAdMetadata() {
    val info = MetaDataReader.getApplicationInfo(AppContext.currentActivity!!)
    for (config in AdProviders.adProviders) {
        config.applyConfig { getBundleString(info.metaData, it) }
        // onRetry(0) runs only after the provider has received its metadata values.
        config.onRetry(0)
    }
}

fun init() {
    UpdateFlow().check()
}
}
