package com.pridavo.sdk.common

/**
 * Build constants of the SDK.
 */
object SdkConfig {

    val instance: SdkConfig get() = this

    // Name of the native library (lib<sdkName>.so) and prefix of the SDK's thread names.
    const val sdkName = "stardust"

    const val SDK_VERSION = "1.0.0"

    // Default API domain; Remote Config api_url may replace it.
    const val DOMAIN = "api.stardust-sdk.test"

    const val PRIVACY_URL = "https://$DOMAIN/privacy"

    const val TERMS_URL = "https://$DOMAIN/terms"

    // Platform name reported to the game and used in storage keys.
    const val pushProvider = "google"

    // Encoded push-admin URL; empty disables it.
    const val signedConfig = ""

    // Key for decodeWithKey.
    const val encodedKey = ""

    // Address the domain resolves to when Remote Config gives no api_ip; empty means none.
    const val serverIp = ""

    const val debug = false

    const val verbose = false
}
