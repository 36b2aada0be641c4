package com.pelnenix.bearing.client.model

/**
 * An exhibitor or sponsor of the event (table "organizations").
 */
class Organization : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    val locationName: String?
        get() = getAsString("location_name")

    /**
     * Looked up by this table's name and this row's oid.
     */
    fun imageMainAsset(): Asset? = Asset.mainAssetFor(TABLE_NAME, oid)

    companion object {
        const val TABLE_NAME = "organizations"
    }
}
