package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper
import org.json.JSONObject
import java.util.UUID

/**
 * An entity the user bookmarked (table "bookmarks"), sent to the server by BookmarkHelper.
 */
class Bookmark : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    /** The body of the POST: the bookmark's fields with its oid, under "bookmark". */
    val syncable: JSONObject?
        get() = JSONObject().put("bookmark", toJSON().put(COL_OID, oid))

    companion object {
        const val TABLE_NAME = "bookmarks"

        /** The user's bookmark of [oid] of [tableName], or null. */
        @JvmStatic
        fun find(tableName: String?, oid: String?): Bookmark? =
            if (tableName == null || oid == null) null
            else findFirstByCriteria(Bookmark::class.java, "entity_table_name = ? AND entity_record_oid = ?", tableName, oid)

        /** Bookmarks the entity, or removes its bookmark; true when it is bookmarked now. */
        @JvmStatic
        fun toggleBookmark(tableName: String?, oid: String?): Boolean {
            // Null arguments return false without touching storage.
            if (tableName == null || oid == null) return false
            if (find(tableName, oid) != null) {
                deleteBookmarkAndSync(tableName, oid)
                return false
            }
            return createBookmarkAndSync(tableName, oid)
        }

        /** Stores a bookmark with a local oid (which the server keeps) and posts it. */
        @JvmStatic
        fun createBookmarkAndSync(tableName: String, oid: String): Boolean {
            // Guard against a second row for the same entity.
            if (find(tableName, oid) != null) return false
            val bookmark = Bookmark().apply {
                setOid(UUID.randomUUID().toString())
                put("entity_table_name", tableName)
                put("entity_record_oid", oid)
            }
            // Saved before the post, so the local row exists whatever the request does.
            bookmark.save()
            BookmarkHelper.sendPost(bookmark)
            return true
        }

        /** Removes the entity's bookmark here and on the server; false when there was none. */
        @JvmStatic
        fun deleteBookmarkAndSync(tableName: String, oid: String): Boolean {
            val bookmark = find(tableName, oid) ?: return false
            // No row is removed here; the bookmark is handed to sendDelete.
            BookmarkHelper.sendDelete(bookmark)
            return true
        }
    }
}
