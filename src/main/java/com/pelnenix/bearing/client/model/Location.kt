package com.pelnenix.bearing.client.model

/**
 * A place of the event (table "locations"), shown on the map [mapOid].
 */
class Location : SyncObject() {
    /**
     * getTableName() decides which table save() and the finders use for this model.
     */
    override fun getTableName(): String = TABLE_NAME

    val mapOid: String?
        get() = getAsString("map_oid")

    companion object {
        const val TABLE_NAME = "locations"
    }
}
