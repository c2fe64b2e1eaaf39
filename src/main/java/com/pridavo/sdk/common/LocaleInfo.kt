package com.pridavo.sdk.common

import java.util.Locale

object LocaleInfo {

    // BCP 47 tag of the device locale, e.g. "en-US".
    val locale: String
        get() = Locale.getDefault().toLanguageTag()

    const val platform = "android"

    const val osName = "android"
}
