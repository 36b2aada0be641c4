package com.pelnenix.bearing.client.model.sync

import com.pelnenix.bearing.client.model.SyncObject

/**
 * The server's count of the rows of one event table new, updated and deleted since the last down
 * sync, with the URLs that give those rows.
 */
class SyncRowCount : SyncObject() {
    /** The counted table. */
    override fun getTableName(): String = getAsString("table_name").orEmpty()

    /**
     * Missing counts, here and below, read as 0.
     */
    val newCount: Long
        get() = getAsLong("new_count") ?: 0

    val updatedCount: Long
        get() = getAsLong("updated_count") ?: 0

    val deletedCount: Long
        get() = getAsLong("deleted_count") ?: 0

    /**
     * Missing URLs, like a missing table name, read as empty strings.
     */
    val changesUrl: String
        get() = getAsString("changes_url").orEmpty()

    val deletionsUrl: String
        get() = getAsString("deletions_url").orEmpty()
}
