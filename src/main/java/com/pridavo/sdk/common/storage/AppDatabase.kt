/*
 * Wraps one named SQLite file and hands each query, insert or update to a callback, using a
 * DatabaseSession built on a lazily created helper. Every public method goes through run, which
 * picks the thread: worker-thread calls run inline and call back before returning, while
 * main-thread calls are queued on the pool. Failures are logged and reported, then become a null
 * or false callback.
 */
package com.pridavo.sdk.common.storage

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.logger.Logger2

class AppDatabase(val name: String, val initSQLs: List<String>) {

    companion object {

        val logger = Logger2(AppDatabase::class)
    }

    /**
     * Built on first use, so the file is opened or created only when a session first runs.
     */
    val helper: DatabaseHelper by lazy {
        DatabaseHelper()
    }

    fun queryMap(sql: String, params: Array<Any>, fn: (Map<String, Any>?) -> Unit) {
        run({
            fn(it.queryMap(sql, *params))
        }, {
            fn(null)
        })
    }

    fun insert(sql: String, params: Array<Any>, fn: (Long?) -> Unit) {
        run({
            fn(it.insert(sql, *params))
        }, {
            fn(null)
        })
    }

    fun queryList(sql: String, params: Array<Any>, fn: (List<Map<String, Any>>?) -> Unit) {
        run({
            fn(it.queryList(sql, *params))
        }, {
            fn(null)
        })
    }

    // Runs directly off the main thread; on the main thread the work is handed to the pool.
    fun run(fn: (DatabaseSession) -> Unit, onFail: (() -> Unit)? = null) {
        // The catch also receives any Throwable thrown by the caller's own callback after it got a
        // result, so onFail may invoke that callback a second time with null or false.
        if (!ThreadDispatcher.isMainThread()) {
            try {
                fn(DatabaseSession(helper, name))
            } catch (e: Throwable) {
                logger.logThrowable(e) {
                    "throwable,name=" + name
                }
                ExceptionReporter.reportException(e, false)
                onFail?.invoke()
            }
            return
        }
        ThreadDispatcher.executeOnPool {
            try {
                fn(DatabaseSession(helper, name))
            } catch (e: Throwable) {
                logger.logThrowable(e) {
                    "throwable,name=" + name
                }
                ExceptionReporter.reportException(e, false)
                onFail?.invoke()
            }
        }
    }

    fun executeUpdate(sql: String, params: Array<Any>, fn: (Boolean) -> Unit) {
        run({
            it.execute(sql, *params)
            fn(true)
        }, {
            fn(false)
        })
    }

    /**
     * Exposes the session for multi-statement work; on failure fn is called again with null.
     */
    fun withSession(fn: (SqlSession?) -> Unit) {
        run(fn, {
            fn(null)
        })
    }

    /**
     * The file is named gg_os_ plus name, the version is fixed at 1, and the context is the
     * activity current when the helper is first built.
     */
    inner class DatabaseHelper : SQLiteOpenHelper(
        AppContext.currentActivity, "gg_os_$name.db", null, 1) {
        /**
         * Runs initSQLs in list order, only when the file is first created.
         */
        override fun onCreate(db: SQLiteDatabase) {
            for (sql in initSQLs) {
                db.execSQL(sql)
            }
        }

        override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            ExceptionReporter.reportException(SdkException("db_onDowngrade","name=$name,oldVersion=$oldVersion,newVersion=$newVersion"))
        }

        override fun onOpen(db: SQLiteDatabase) {
            super.onOpen(db)
            setWriteAheadLoggingEnabled(true)
        }

        /**
         * This only sends a report: no migration runs, so existing tables stay as they are.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            ExceptionReporter.reportException(SdkException("db_onUpgrade","name=$name,oldVersion=$oldVersion,newVersion=$newVersion"))
        }

    }

}
