package com.pelnenix.bearing.client.model

/**
 * How the event names an entity table (table "entity_metadata"): the base table a derived table
 * (such as a custom list's) stands for, and its display names.
 */
class EntityMetadata : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    val baseTableName: String?
        get() = getAsString("base_table_name")

    /**
     * plural_display_name, then display_name; an empty value counts as missing.
     */
    val pluralDisplayName: String?
        get() = getAsString("plural_display_name")?.ifEmpty { null } ?: getAsString("display_name")?.ifEmpty { null }

    companion object {
        const val TABLE_NAME = "entity_metadata"

        /**
         * The first row with this table_name.
         */
        private fun forTable(tableName: String): EntityMetadata? =
            findFirstByField(EntityMetadata::class.java, "table_name", tableName)

        /**
         * The base table of [tableName]; a table without metadata is its own base.
         */
        @JvmStatic
        fun baseTableNameFor(tableName: String): String =
            forTable(tableName)?.baseTableName?.ifEmpty { null } ?: tableName

        /**
         * The plural display name of [tableName], e.g. "Speakers" for "people"; the table name when
         * the event gives none.
         */
        @JvmStatic
        fun pluralDisplayNameForTableName(tableName: String): String =
            forTable(tableName)?.pluralDisplayName ?: tableName
    }
}
