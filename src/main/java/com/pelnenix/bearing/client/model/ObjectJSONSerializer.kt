package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.model.sync.DeletedItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns the server's JSON into the app's objects: an array into a list, an object whose "type" is
 * "deleted_item" into a [DeletedItem]; other values stay as they are.
 */
object ObjectJSONSerializer {

    /**
     * Always returns a List of the same length as the array.
     */
    @JvmStatic
    fun deserializeJSONObject(json: JSONArray): Any = (0 until json.length()).map { deserialize(json.opt(it)) }

    /**
     * A nested array becomes a nested list; JSONObject.NULL, strings, numbers and other objects
     * pass through unchanged.
     */
    private fun deserialize(value: Any?): Any? = when {
        value is JSONArray -> deserializeJSONObject(value)
        value is JSONObject && value.optString("type") == "deleted_item" -> DeletedItem().apply { setFromJSON(value) }
        else -> value
    }
}
