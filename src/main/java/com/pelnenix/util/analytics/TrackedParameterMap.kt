package com.pelnenix.util.analytics

import org.json.JSONArray
import org.json.JSONObject

/**
 * The parameters of one tracked action. toJSON() keys them by their reported names; a null value
 * keeps its key (as JSON null), and enum values are sent as their reported strings.
 */
class TrackedParameterMap : HashMap<TrackedParameterType, Any?>() {
    fun toJSON(): JSONObject = JSONObject().also { json ->
        for ((key, value) in entries) {
            // Keys become their reported names; values of any other type, enums among them, go out
            // as toString().
            json.put(key.toString(), when (value) {
                // JSONObject.NULL keeps the key in the JSON, whereas putting a plain null would
                // remove it.
                null -> JSONObject.NULL
                is Number, is Boolean, is String, is JSONArray, is JSONObject -> value
                else -> value.toString()
            })
        }
    }
}
