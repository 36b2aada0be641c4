package com.pelnenix.bearing.client.eventguide.list.multilevel

import com.pelnenix.bearing.client.model.ListTemplate
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.client.model.Event
import org.json.JSONObject

/**
 * One level of a multi-level list: the level of [template] named by the bind variable listLevel
 * (0 when absent), with its query's arguments taken from the other bind variables.
 */
class JavaScriptListQueryCursorModel(template: ListTemplate, bindVariables: HashMap<String, Any>) {

    val tableName: String? = template.entityTableName
    val listTitle: String? = template.title

    /**
     * listLevel is read only as a String. A missing, non-String or unparsable value picks level 0,
     * and a level past the array's end gives a null cursor. Example: "2" picks levels[2].
     */
    val javaScriptQueryCursor: ListQueryCursor? =
        template.levels.optJSONObject((bindVariables["listLevel"] as? String)?.toIntOrNull() ?: 0)?.let { level ->
            val args = level.optJSONArray("args")
            // Each entry of "args" names a bind variable. A missing variable binds as an empty
            // string, never null.
            ListQueryCursor(
                template.listParams.toMap(),
                level.optString("query"),
                Array(args?.length() ?: 0) { bindVariables[args!!.optString(it)]?.toString().orEmpty() }
            )
        }

    /** The level's query with its arguments, and the list's options. */
    class ListQueryCursor(val listParams: Map<String, Any>, private val sql: String, private val args: Array<String>) {

        /** The rows of the selected event's database, each as JSON (NULL for a null column). */
        fun rows(): List<JSONObject> {
            // The selected event is read when the rows load, not when the model was built.
            val cursor = StorageManager.getInstance().getEventDatabase(Event.getSelectedEventOid()).rawQuery(sql, args)
            // use closes the cursor even when reading a row throws.
            return cursor.use {
                generateSequence { if (it.moveToNext()) it else null }.map { row ->
                    JSONObject().apply {
                        // getString returns column values as text, so numeric columns arrive as
                        // strings.
                        for (column in row.columnNames.indices) put(row.columnNames[column], row.getString(column) ?: JSONObject.NULL)
                    }
                }.toList()
            }
        }
    }

    private fun JSONObject.toMap(): Map<String, Any> = keys().asSequence().associateWith { get(it) }
}
