package com.pridavo.sdk.business.ads

/**
 * Options passed with a video ad show request.
 */
class AdCallbackHolder(val pname: String, var callBack: (Int, String, String?)->Unit, val enabled: Boolean = false)
