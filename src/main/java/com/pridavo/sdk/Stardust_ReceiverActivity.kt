package com.pridavo.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.pridavo.sdk.appauth.Stardust_AuthorizationActivity
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkException
import io.github.aakira.napier.Napier

class Stardust_ReceiverActivity : Activity() {
   
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val host = intent.data?.host
        Napier.d { "Stardust_ReceiverActivity::onCreate host=$host" }

        // A link without a host, or with a host not registered in host2ActivityClass, is reported
        // instead of started.
        val targetClz = if (host != null) {
            host2ActivityClass[host]
        } else null

        if (targetClz != null) {
            startActivity(Intent(this, targetClz).apply {
                // The incoming URI is forwarded so the target receives the same deep link.
                data = this@Stardust_ReceiverActivity.intent.data
                // CLEAR_TOP with SINGLE_TOP reuses an existing instance through onNewIntent
                // instead of stacking another copy.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            })
        } else {
            ExceptionReporter.instance.reportException(SdkException("ReceiverActivity_fail", "host invalid=$host"))
        }

        // Finishes in every case, so this activity never stays on the back stack.
        finish()
    }

    

    companion object {
        // Maps a deep-link host to the activity that should receive it. gg_web is listed here so a
        // redirect that arrives in a new process (before GoogleLogin is loaded) still finds it.
        @JvmStatic
        val host2ActivityClass: MutableMap<String, Class<*>> = mutableMapOf("gg_web" to Stardust_AuthorizationActivity::class.java)
    }
}
