/*
 * Describes a failed request by code, message and type. toString renders "[type=code]msg", and
 * toError wraps that text, optionally prefixed, into an SdkException.
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.SdkException

class HttpError(val code: Int, val msg: String, val type: ErrorType) {

    override fun toString(): String {
        return "[$type=$code]$msg"
    }
    fun toError(name: String, extraMsg: String? = null): SdkException {
        val str = if(extraMsg != null) "$extraMsg,error=$this" else this.toString()
        return SdkException(name, str)
    }
}
