package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.util.db.StorageManager

/**
 * Restricts an entity to the members of a group (table "group_restrictions"); the groups the user
 * belongs to are the rows of "user_groups".
 */
class GroupRestriction : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    companion object {
        const val TABLE_NAME = "group_restrictions"

        /**
         * An entity without restrictions is open to all; a restricted one only to the members of one
         * of its groups.
         */
        @JvmStatic
        fun isUserAllowedToViewEntity(entityTableName: String?, entityRecordOid: String?): Boolean {
            // Without a table or oid there is nothing to look up, so the entity counts as open.
            if (entityTableName == null || entityRecordOid == null) return true
            val cursor = StorageManager.getInstance().databaseQueryHelper.cursorForRawQuery(
                "SELECT COUNT(gr._id), COUNT(g.oid) FROM group_restrictions gr " +
                    "LEFT JOIN user_groups g ON (gr.group_oid = g.oid) " +
                    "WHERE gr.entity_table_name = ? AND gr.entity_record_oid = ?",
                entityTableName, entityRecordOid
            ) ?: return true
            // COUNT(gr._id) counts the restrictions and COUNT(g.oid) those matching one of the
            // user's groups, because the LEFT JOIN leaves g.oid null otherwise. (0, 0) and (3, 1)
            // allow; (2, 0) denies.
            return cursor.use { it.moveToFirst() && (it.getInt(0) == 0 || it.getInt(1) > 0) }
        }
    }
}
