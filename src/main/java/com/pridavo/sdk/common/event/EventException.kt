/*
 * Exception carrying an integer code whose message joins the code's resolved text with the given
 * message, or "exception" when none was given.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.ExceptionReporter

open class EventException constructor(
    val code:Int,
    message:String? = null,
    cause:Throwable? = null
): Exception(message,cause){

    constructor(code:Int,cause:Throwable?): this(code,null,cause)

    override val message: String
        get() {
            return ExceptionReporter.instance.resolveMessage(code)+","+(super.message?:"exception")
        }


}
