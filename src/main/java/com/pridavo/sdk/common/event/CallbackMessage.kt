/*
 * Carries one completion result for an event: id, return value, message code and optional payload,
 * printed with resolved names.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.ExceptionReporter

data class CallbackMessage constructor(
    val eventId:Int,
    val returnValue: Int,
    val messageCode: Int,
    val payload: Any? = null
){

    override fun toString(): String {
        return "CallbackMessage=event-${ExceptionReporter.instance.resolveName(eventId)},ret-${returnValue},msg-${ExceptionReporter.instance.resolveMessage(messageCode)}"
    }

}
