/*
 * Describes a priced ad; currency is USD unless an implementer overrides it.
 */
package com.pridavo.sdk.business.ads

interface AdInfo {
    val price: Double
    val currency: String
        get() = "USD"
    val platformName: String
    val adUnitId: String?

    val id: String

    val sessionId: String

    val tag: String
}
