package com.pelnenix.bearing.client.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * A multi-level list of the event (table "multi_level_lists"), opened by name with
 * nx://customList?listName=name. Each of its levels (JSON array "levels") is a query over the
 * event database: "query" SQL with "?" for the bind variables named in "args"; its rows give
 * title, subtitle, assetPath, assetUrl, oid, favoriteOid, section and url (the link a row opens).
 * "list_params" holds the list's options, such as cellFavoriting.
 */
class ListTemplate : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    val name: String?
        get() = getAsString("name")

    val title: String?
        get() = getAsString("title")

    /** The table the rows' oids belong to. */
    val entityTableName: String?
        get() = getAsString("entity_table_name")

    /**
     * A missing column gives an empty object; text that is not JSON throws JSONException.
     */
    val listParams: JSONObject
        get() = getAsString("list_params")?.let { JSONObject(it) } ?: JSONObject()

    /**
     * A missing column gives an empty array; text that is not a JSON array throws JSONException.
     */
    val levels: JSONArray
        get() = getAsString("levels")?.let { JSONArray(it) } ?: JSONArray()

    companion object {
        const val TABLE_NAME = "multi_level_lists"

        // A null name returns null without querying.
        @JvmStatic
        fun forName(name: String?): ListTemplate? =
            name?.let { findFirstByField(ListTemplate::class.java, "name", it) }
    }
}
