package com.pelnenix.bearing.client.model

/**
 * A track sessions belong to (table "tracks").
 */
class Track : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    val name: String?
        get() = getAsString("name")

    companion object {
        const val TABLE_NAME = "tracks"
        // Re-exported so callers can write Track.COL_OID.
        const val COL_OID = SyncObject.COL_OID
    }
}
