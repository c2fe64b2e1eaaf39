/*
 * Runs SQL against the helper's writable database and turns cursor rows into maps. Transaction
 * calls go straight to that database, so a caller pairs each beginTransaction with endTransaction
 * and calls setTransactionSuccessful in between to commit. insert binds each parameter by its
 * type. The two queries bind every parameter as text and share readRow for the conversion.
 */
package com.pridavo.sdk.common.storage

import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper

/**
 * SqlSession on the helper's writable database. Query parameters are bound as strings; NULL
 * columns are left out of the row maps.
 */
class DatabaseSession(val helper: SQLiteOpenHelper, val name: String) : SqlSession {

    /**
     * Read again on each use. SQLiteOpenHelper opens the database on the first call and returns
     * the same open database after that.
     */
    private val db get() = helper.writableDatabase

    override fun beginTransaction() {
        db.beginTransaction()
    }

    override fun setTransactionSuccessful() {
        db.setTransactionSuccessful()
    }

    override fun endTransaction() {
        db.endTransaction()
    }

    override fun insert(sql: String, vararg params: Any): Long {
        // Bind indexes start at 1. For example, ("a", 5, 2.5) binds string 1, long 2 and double 3.
        // Double and Float are tested before Number so that 2.5 is not cut to 2.
        return db.compileStatement(sql).use { statement ->
            params.forEachIndexed { i, p ->
                when (p) {
                    is ByteArray -> statement.bindBlob(i + 1, p)
                    is Double, is Float -> statement.bindDouble(i + 1, (p as Number).toDouble())
                    is Number -> statement.bindLong(i + 1, p.toLong())
                    else -> statement.bindString(i + 1, p.toString())
                }
            }
            // Returns the new row's id, or -1 when no row was inserted.
            statement.executeInsert()
        }
    }

    override fun execute(sql: String, vararg params: Any) {
        db.execSQL(sql, params)
    }

    override fun queryList(sql: String, vararg params: Any): List<Map<String, Any>> {
        // The cursor is closed by use, even when reading a row throws.
        return db.rawQuery(sql, params.map { it.toString() }.toTypedArray()).use { cursor ->
            val rows = ArrayList<Map<String, Any>>()
            // Every row goes through readRow; no rows gives an empty list.
            while (cursor.moveToNext()) {
                rows.add(readRow(cursor))
            }
            rows
        }
    }

    override fun queryMap(sql: String, vararg params: Any): Map<String, Any>? {
        return db.rawQuery(sql, params.map { it.toString() }.toTypedArray()).use { cursor ->
            if (cursor.moveToFirst()) readRow(cursor) else null
        }
    }

    private fun readRow(cursor: Cursor): Map<String, Any> {
        val row = LinkedHashMap<String, Any>()
        for (i in 0 until cursor.columnCount) {
            val value: Any = when (cursor.getType(i)) {
                // continue skips the column, so the map has no key for it.
                Cursor.FIELD_TYPE_NULL -> continue
                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(i)
                else -> cursor.getString(i)
            }
            // When two columns share a name, the later value replaces the earlier one, which keeps
            // its first position in the map.
            row[cursor.getColumnName(i)] = value
        }
        return row
    }
}
