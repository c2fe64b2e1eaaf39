package com.pridavo.sdk.common

/**
 * The message is "module,detail".
 */
class SdkException(val module: String, val detail: String? = null, cause: Throwable? = null) :
    Exception("$module,$detail", cause)
