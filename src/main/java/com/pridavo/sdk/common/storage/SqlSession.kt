/*
 * Defines the session contract given to withSession callbacks: SQL with positional parameters,
 * plus manual transaction control.
 */
package com.pridavo.sdk.common.storage

interface SqlSession {
    fun beginTransaction()

    fun insert(sql: String, vararg params: Any): Long

    fun queryList(sql: String, vararg params: Any): List<Map<String, Any>>

    fun endTransaction()

    fun queryMap(sql: String, vararg params: Any): Map<String, Any>?

    fun setTransactionSuccessful()

    fun execute(sql: String, vararg params: Any)
}
