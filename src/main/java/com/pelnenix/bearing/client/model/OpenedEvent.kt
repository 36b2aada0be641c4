package com.pelnenix.bearing.client.model

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.pelnenix.bearing.client.util.db.StorageManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The full event JSON as last fetched for an opened event (table "opened_events" of the app
 * database). The no-argument form reads the selected event's.
 */
class OpenedEvent(private val json: JSONObject?) {

    /**
     * Loaded once, at construction. With no selected event or no stored row the JSON is null, and
     * every getter then reads null or false.
     */
    constructor() : this(load(Event.getSelectedEventOid()))

    /**
     * An empty oid counts as missing.
     */
    val oid: String?
        get() = json?.optString("oid")?.ifEmpty { null }

    val shortName: String?
        get() = json?.optString("short_name")?.ifEmpty { null }

    fun isMyStuffEnabled(): Boolean {
        val features = json?.optJSONArray("features") ?: JSONArray()
        // False when the JSON or its features array is missing.
        return (0 until features.length()).any { features.optString(it) == Event.Feature.MY_STUFF.key() }
    }

    /**
     * Stores the JSON under its oid; JSON without an oid is not stored.
     */
    fun save() {
        // Without an oid there is no key to store under, so nothing is written.
        val oid = oid ?: return
        val values = ContentValues().apply {
            put("oid", oid)
            put("short_name", shortName)
            put("json", json.toString())
        }
        // A row that conflicts on a unique column is replaced instead of failing the insert.
        StorageManager.getInstance().getAppDatabase()
            .insertWithOnConflict("opened_events", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private companion object {
        fun load(eventOid: String?): JSONObject? {
            eventOid ?: return null
            StorageManager.getInstance().getAppDatabase()
                .query("opened_events", arrayOf("json"), "oid = ?", arrayOf(eventOid), null, null, null).use {
                    // Stored text that is not JSON throws JSONException.
                    return if (it.moveToFirst()) JSONObject(it.getString(0)) else null
                }
        }
    }
}
