/*
 * Maps a row of the assets table to typed properties, each reading or writing one column through
 * getAsString and put. The two timestamps are stored as Zulu strings and converted to and from
 * Date by SyncDateHelper. mainAssetFor looks up an entity's main image by its table name and
 * record oid.
 */
package com.pelnenix.bearing.client.model

import java.util.Date

/**
 * An image or file attached to an entity (table "assets"): the photos of a session, the main image
 * of a person, organization or session (asset_type "IMAGE_MAIN").
 */
class Asset : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    var assetType: String?
        get() = getAsString("asset_type")
        set(value) = put("asset_type", value)

    var assetUrl: String?
        get() = getAsString("asset_url")
        set(value) = put("asset_url", value)

    var assetPath: String?
        get() = getAsString("asset_path")
        set(value) = put("asset_path", value)

    var thumbnailUrl: String?
        get() = getAsString("thumbnail_url")
        set(value) = put("thumbnail_url", value)

    var thumbnailPath: String?
        get() = getAsString("thumbnail_path")
        set(value) = put("thumbnail_path", value)

    var caption: String?
        get() = getAsString("caption")
        set(value) = put("caption", value)

    var entityTableName: String?
        get() = getAsString("entity_table_name")
        set(value) = put("entity_table_name", value)

    var entityRecordOid: String?
        get() = getAsString("entity_record_oid")
        set(value) = put("entity_record_oid", value)

    /**
     * A null Date stores null in the column without calling SyncDateHelper.toZulu. updatedAt
     * follows the same rule.
     */
    var createdAt: Date?
        get() = SyncDateHelper.fromZulu(getAsString("created_at"))
        set(value) = put("created_at", value?.let { SyncDateHelper.toZulu(it) })

    var updatedAt: Date?
        get() = SyncDateHelper.fromZulu(getAsString("updated_at"))
        set(value) = put("updated_at", value?.let { SyncDateHelper.toZulu(it) })

    companion object {
        const val TABLE_NAME = "assets"

        /**
         * The main image of an entity, or null when it has none.
         */
        @JvmStatic
        fun mainAssetFor(entityTableName: String, entityRecordOid: String?): Asset? =
            entityRecordOid?.let {
                // Returns the first row that matches the table, the record oid and the IMAGE_MAIN
                // type, so when several rows match, only one is used. A null record oid skips this
                // query and yields null.
                findFirstByCriteria(
                    Asset::class.java,
                    "entity_table_name = ? AND entity_record_oid = ? AND asset_type = ?",
                    entityTableName, it, "IMAGE_MAIN"
                )
            }
    }
}
