/*
 * Creates every event store as an SQL-backed store under the given name.
 */
package com.pridavo.sdk.business.push

fun createEventStore(name: String): EventStore {
    return SqlEventStore(name)
}
