package com.pelnenix.bearing.client.model

import android.database.SQLException
import com.pelnenix.bearing.client.annotation.DBContext
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder
import com.pelnenix.exception.DatabaseException
import org.json.JSONArray
import org.json.JSONException

/**
 * Saves the rows the server sends for one event table (a JSON array of row objects) into the
 * selected event's database, or into [database], all in one transaction: a row with a stored oid
 * replaces it, others are added.
 */
open class StreamingJsonDeserializer @JvmOverloads constructor(
    private val tableName: String,
    private val database: SQLiteDatabaseHolder? = null
) {

    /** A new model for one row of the table. */
    protected open fun newObject(): SyncObject = Row(tableName, database)

    @Throws(SyncException::class, DatabaseException::class)
    fun deserializeAndSaveObjects(json: String) {
        // Unreadable JSON fails before the database is touched, so nothing is written.
        val rows = try {
            JSONArray(json)
        } catch (e: JSONException) {
            throw SyncException("Unreadable rows of $tableName", e)
        }
        // Each Row gets the same database, so its save joins this transaction.
        val db = database ?: StorageManager.getInstance().databaseQueryHelper.requireDatabase(DBContext.DBContextType.EVENT)
        // Every row is saved in one transaction, so a failure on any row leaves none of them
        // stored.
        db.beginTransaction()
        try {
            for (i in 0 until rows.length()) {
                // An entry that is not an object gives optJSONObject null, and setFromJSON then
                // leaves the model empty.
                newObject().apply { setFromJSON(rows.optJSONObject(i)) }.save()
            }
            db.setTransactionSuccessful()
        } catch (e: SQLException) {
            throw DatabaseException("Could not save the rows of $tableName", e)
        } finally {
            // endTransaction commits only when setTransactionSuccessful was reached.
            db.endTransaction()
        }
    }

    private class Row(private val table: String, private val database: SQLiteDatabaseHolder?) : SyncObject() {
        override fun getTableName(): String = table

        /**
         * Falls back to the database the model's DBContext names.
         */
        override fun getDatabase(): SQLiteDatabaseHolder = database ?: super.getDatabase()
    }
}

/** Saves rows of "people" as [Person]s. */
class PersonDeserializer : StreamingJsonDeserializer(Person.TABLE_NAME) {
    /**
     * Each row is built as a Person, so Person's overrides apply when it saves.
     */
    override fun newObject(): SyncObject = Person()
}

/** Saves rows of "activities" as [Session]s. */
class SessionDeserializer : StreamingJsonDeserializer(Session.TABLE_NAME) {
    /**
     * Each row is built as a Session, so Session's overrides apply when it saves.
     */
    override fun newObject(): SyncObject = Session()
}
