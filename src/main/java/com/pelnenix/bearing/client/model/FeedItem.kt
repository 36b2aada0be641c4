package com.pelnenix.bearing.client.model

import org.json.JSONException
import org.json.JSONObject

/**
 * An entry of the event's activity feed (table "feed_items"): the shared [object] and the user's
 * [flag] on it, both kept as JSON text.
 */
class FeedItem : SyncObject() {
    /**
     * getTableName() decides which table save() and the finders use for this model.
     */
    override fun getTableName(): String = TABLE_NAME

    /**
     * Kept as JSON text; setting null clears the column.
     */
    var flag: JSONObject?
        get() = json("flag")
        set(value) = put("flag", value?.toString())

    val `object`: JSONObject?
        get() = json("object")

    /**
     * Missing or unparseable JSON text reads as null instead of throwing.
     */
    private fun json(column: String): JSONObject? = getAsString(column)?.let {
        try {
            JSONObject(it)
        } catch (e: JSONException) {
            null
        }
    }

    companion object {
        const val TABLE_NAME = "feed_items"

        @JvmStatic
        fun findFirstByOid(oid: String?): FeedItem? = findFirstByOid(FeedItem::class.java, oid)
    }
}
