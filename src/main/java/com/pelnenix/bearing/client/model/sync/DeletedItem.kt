package com.pelnenix.bearing.client.model.sync

import com.pelnenix.bearing.client.annotation.DBContext
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.util.db.StorageManager

/**
 * A deleted row: its oid and "table_name" (table "deleted_items").
 */
class DeletedItem : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    companion object {
        const val TABLE_NAME = "deleted_items"

        /** The record of [item]'s deletion on this device. */
        @JvmStatic
        fun from(item: SyncObject): DeletedItem = DeletedItem().apply {
            // Keeps the deleted item's oid, so batchDeleteLocalItems can match the row by it.
            oid = item.oid
            put("table_name", item.tableName)
        }
    }
}

/** SQLite's limit of "?" arguments in one statement. */
private const val MAX_ARGUMENTS = 999

/**
 * Deletes the rows of these items from [tableName] of the selected event's database.
 */
fun List<DeletedItem>.batchDeleteLocalItems(tableName: String) {
    // Always the event database, whatever the items' own context.
    val db = StorageManager.getInstance().databaseQueryHelper.requireDatabase(DBContext.DBContextType.EVENT)
    // An empty list runs no statement. For example, 2,500 items run as batches of 999, 999 and
    // 502.
    for (batch in chunked(MAX_ARGUMENTS)) {
        db.delete(tableName, "${SyncObject.COL_OID} IN (${batch.joinToString { "?" }})", batch.map { it.oid }.toTypedArray())
    }
}
