/*
 * Models an agenda session row of the activities table, reading its name and location columns and
 * finding its main image by this table and the row's oid.
 */
package com.pelnenix.bearing.client.model

/**
 * A session of the event's agenda (table "activities").
 */
class Session : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    val name: String?
        get() = getAsString("name")

    val locationName: String?
        get() = getAsString("location_name")

    val locationOid: String?
        get() = getAsString("location_oid")

    fun imageMainAsset(): Asset? = Asset.mainAssetFor(TABLE_NAME, oid)

    companion object {
        const val TABLE_NAME = "activities"
    }
}
