package com.pelnenix.bearing.client.util.db

import android.content.ContentValues
import android.database.Cursor
import com.pelnenix.bearing.client.annotation.DBContext
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder
import com.pelnenix.exception.DatabaseException

/**
 * Queries and writes on the app or selected-event database. Queries on a database that isn't
 * available (no selected event) return null; writes throw [DatabaseException].
 */
class DatabaseQueryHelper(private val storageManager: StorageManager) {

    /**
     * Null when the chosen database isn't open, e.g. EVENT with no selected event, so callers must
     * check.
     */
    fun cursorForQuery(
        table: String, columns: Array<String>?, selection: String?, selectionArgs: Array<String>?,
        groupBy: String?, having: String?, orderBy: String?, dbContextType: DBContext.DBContextType
    ): Cursor? = storageManager.getDatabase(dbContextType)
        ?.query(table, columns, selection, selectionArgs, groupBy, having, orderBy)

    /**
     * Runs [sql] on the selected event's database.
     */
    fun cursorForRawQuery(sql: String, selectionArgs: Array<String>?): Cursor? =
        storageManager.getDatabase(DBContext.DBContextType.EVENT)?.rawQuery(sql, selectionArgs)

    /**
     * Needs its own JVM name, since both overloads would otherwise have the same Java signature
     * (String, String[]).
     */
    @JvmName("cursorForRawQueryWithArgs")
    fun cursorForRawQuery(sql: String, vararg selectionArgs: String): Cursor? =
        cursorForRawQuery(sql, arrayOf(*selectionArgs))

    @Throws(DatabaseException::class)
    fun insertWithOnConflict(
        dbContextType: DBContext.DBContextType, table: String, nullColumnHack: String?,
        values: ContentValues, conflictAlgorithm: Int
    ): Long = requireDatabase(dbContextType).insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm)

    /**
     * Runs [transaction] in one transaction, committed only when it returns true; returns whether
     * it was committed.
     */
    @Throws(DatabaseException::class)
    fun executeInTransaction(dbContextType: DBContext.DBContextType, transaction: DBTransaction): Boolean {
        val db = requireDatabase(dbContextType)
        // endTransaction in finally commits only after setTransactionSuccessful, so a false result
        // or a thrown exception rolls back.
        db.beginTransaction()
        try {
            val success = transaction.runWithDb(db)
            if (success) {
                db.setTransactionSuccessful()
            }
            return success
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Throws instead of returning null, so a write with no selected event fails.
     */
    @Throws(DatabaseException::class)
    fun requireDatabase(dbContextType: DBContext.DBContextType): SQLiteDatabaseHolder =
        storageManager.getDatabase(dbContextType) ?: throw DatabaseException("No $dbContextType database is open")

    /**
     * The backslash is escaped before % and _ so the escapes added for those aren't doubled.
     * Example: 50%_off becomes %50\%\_off%.
     */
    companion object {
        /**
         * A LIKE on the first selection argument, so one argument serves each use in a statement.
         */
        @JvmStatic
        fun getSingleBoundedLikeStatement(): String = " LIKE ?1 ESCAPE '\\' "

        /**
         * [value] with LIKE wildcards escaped, between "%" bounds, for [getSingleBoundedLikeStatement].
         */
        @JvmStatic
        fun getBoundedLikeValue(value: String): String =
            "%" + value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
    }
}
