package com.pelnenix.bearing.client.model

/**
 * A tag (table "tags"), put on entities through the rows of "taggings".
 */
class Tag : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    val name: String?
        get() = getAsString("name")

    companion object {
        const val TABLE_NAME = "tags"
        // Re-exported so callers can write Tag.COL_OID. In getRelatedTagsForEntity a null
        // entityRecordOid is bound as an empty string, because the argument array holds only
        // non-null Strings.
        const val COL_OID = SyncObject.COL_OID

        /**
         * The tags put on one entity, in [orderBy] order.
         */
        @JvmStatic
        fun getRelatedTagsForEntity(entityTableName: String, entityRecordOid: String?, orderBy: String?): List<Tag> =
            findByCriteria(
                Tag::class.java,
                "oid IN (SELECT tag_oid FROM taggings WHERE entity_table_name = ? AND entity_record_oid = ?)",
                arrayOf(entityTableName, entityRecordOid.orEmpty()),
                orderBy
            )
    }
}
