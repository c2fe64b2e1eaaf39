/*
 * EventData with Unit input, for events that need only an id and callback.
 */
package com.pridavo.sdk.common.event

class UnitEventData<R>(
    eventId: Int,
    callback: ((returnValue: Int, messageId: String, result: R) -> Unit)? = null
) : EventData<Unit, R>(eventId, Unit, callback) {

}
