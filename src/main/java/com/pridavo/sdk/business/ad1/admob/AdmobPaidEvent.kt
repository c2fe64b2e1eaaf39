/*
 * Adapts an AdMob AdValue, or none, into the paid-event shape that sessions report.
 */
package com.pridavo.sdk.business.ad1.admob

import com.google.android.gms.ads.AdValue
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.AdPlatformAdapter

class AdmobPaidEvent(handler: AdLoader, val adValue: AdValue?) : AdPlatformAdapter(handler) {
    override val id: String
        get() = AdmobConfig.PLATFORM_NAME
    /**
     * valueMicros / 1000.0, e.g. 2,500 gives 2.5; a null adValue gives 0.0.
     */
    override val price: Double = if (adValue != null) adValue.valueMicros / 1000.0 else 0.0
    override val adUnitId: String? = if (adValue != null) adValue.precisionType.toString() else null
    override val sessionId: String = ""

}
