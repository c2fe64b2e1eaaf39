/*
 * Probes the device on a pool thread and passes fn, on that thread, a bit set marking a ready
 * China-issued SIM and which kind of OAID provider is supported.
 */
@file:JvmName("LoginEnvironmentProbe")

package com.pridavo.sdk.business.login1

import android.content.Context
import android.telephony.TelephonyManager
import com.github.gzuliyujiang.oaid.impl.OAIDFactory
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.executor.ThreadDispatcher
import java.util.Locale

// flags: 1 = SIM card from China, 4 = supported Huawei OAID, 2 = other supported non-GMS OAID
fun probeEnvironment(fn: (flags: Int) -> Unit) {
    ThreadDispatcher.executeOnPool {
        var flags = 0
        try {
            val activity = AppContext.currentActivity!!
            val tel = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            if (tel.simState == TelephonyManager.SIM_STATE_READY && "cn" == tel.simCountryIso.lowercase(
                    Locale.ROOT
                )
            ) {
                flags = flags or 1
            }

            val ioaid = OAIDFactory.create(AppContext.currentActivity!!)
            // The implementation's simple class name selects the bit: Huawei gives 4, GMS gives
            // none, and any other supported provider gives 2.
            if (ioaid::class.simpleName == "HuaweiImpl") {
                if (ioaid.supported()) {
                    flags = flags or 4
                }
            } else if (ioaid::class.simpleName != "GmsImpl") {
                if (ioaid.supported()) {
                    flags = flags or 2
                }
            }
        } catch (th: Throwable) {
            // Any failure, such as no current activity, is reported, and fn still gets the bits
            // set so far, e.g. 1 when only the OAID check threw.
            ExceptionReporter.instance.reportException(th)
        }
        fn(flags)
    }
}
