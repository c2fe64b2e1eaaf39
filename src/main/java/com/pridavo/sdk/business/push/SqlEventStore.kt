/*
 * An SQL-backed EventStore. Each table name picks a table in one shared "pushEvent" database.
 * Every table has the columns id, path and data.
 */
package com.pridavo.sdk.business.push

import com.pridavo.sdk.common.storage.AppDatabase

open class SqlEventStore(private val tableName: String) : EventStore {

    override fun insert(path: String, data: String, fn: (Any?) -> Unit) {
        val query = buildString {
            // The null id lets AUTOINCREMENT assign the row id, which insert hands back through
            // fn.
            append("insert into ").append(tableName).append(" values(null, ?, ?)")
        }
        // The path and data values are bound as parameters. The table name is pasted directly into
        // the SQL, so it must name a table created below.
        database.insert(query, arrayOf(path, data), fn)
    }

    override fun deleteById(id: Any, fn: (Boolean) -> Unit) {
        val query = buildString {
            append("delete from ").append(tableName).append(" where id = ?")
        }
        database.executeUpdate(query, arrayOf(id), fn)
    }

    override fun fetchOldest(fn: (Map<String, Any>?) -> Unit) {
        val query = buildString {
            // Ordering by the autoincrement id returns the earliest inserted row still present, or
            // null through fn when the table is empty.
            append("select * from ").append(tableName).append(" order by id limit 0,1")
        }
        database.queryMap(query, emptyArray(), fn)
    }

    companion object {
        /**
         * A single database is shared by every instance. It creates both the sdk_log and app_log
         * tables if they do not exist.
         */
        val database: AppDatabase = AppDatabase(
            "pushEvent", listOf(
                "create table if not exists sdk_log(id integer primary key AUTOINCREMENT,path text,data text)",
                "create table if not exists app_log(id integer primary key AUTOINCREMENT,path text,data text)"
            )
        )
    }
}
