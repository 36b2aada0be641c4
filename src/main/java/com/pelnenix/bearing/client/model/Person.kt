/*
 * Models a row of the people table, deriving a display name from its name columns and finding its
 * main image by this table and the row's oid.
 */
package com.pelnenix.bearing.client.model

/**
 * A person of the event: speaker, staff... (table "people").
 */
class Person : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    /**
     * The display name, else "first last".
     */
    val name: String?
        get() = getAsString("display_name")?.ifEmpty { null }
            ?: listOfNotNull(getAsString("first_name"), getAsString("last_name"))
                .filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { null }

    val title: String?
        get() = getAsString("title")

    val organization: String?
        get() = getAsString("organization_name")

    fun imageMainAsset(): Asset? = Asset.mainAssetFor(TABLE_NAME, oid)

    companion object {
        const val TABLE_NAME = "people"
        // Repeats the base oid column name so callers can reach it through Person.
        const val COL_OID = SyncObject.COL_OID
    }
}
