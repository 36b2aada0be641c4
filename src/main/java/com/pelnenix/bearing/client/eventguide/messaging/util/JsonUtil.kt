package com.pelnenix.bearing.client.eventguide.messaging.util

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object JsonUtil {

    /**
     * Converts a JsonObject into a Map.  This will go through all the keys of the JsonObject.
     * If a value is a Json Array, it will use [toList] to convert it into a list.  The
     * list elements are also checked to see if it is a Json object, if so it will recursively call
     * this method.  Otherwise the object is simply added to the list.
     *
     * @param obj The JSONObject
     * @return A map of string/objects that maps to the JSONObject
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun toMap(obj: JSONObject): Map<String, Any> {
        // Nested objects and arrays become maps and lists all the way down, so callers never see
        // JSON types in the result.
        val map = HashMap<String, Any>()

        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // A JSON null comes back as JSONObject.NULL rather than Kotlin null, which is why the
            // non-null map type holds.
            var value = obj.get(key)

            if (value is JSONArray) {
                value = toList(value)
            } else if (value is JSONObject) {
                value = toMap(value)
            }

            // Keys are unique within a JSONObject, so no entry is overwritten.
            map[key] = value
        }

        return map
    }

    @JvmStatic
    @Throws(JSONException::class)
    private fun toList(array: JSONArray): List<Any> {
        val list = ArrayList<Any>()

        val count = array.length()
        // An empty array yields an empty list; the guard also keeps the range from running
        // backward.
        if (count > 0) {
            for (index in 0..count - 1) {

                var value = array.get(index)

                if (value is JSONArray) {
                    // Arrays nested in arrays recurse here, keeping element order, e.g. [[1,2],3]
                    // becomes a list holding [1,2] and 3.
                    value = toList(value)
                } else if (value is JSONObject) {
                    value = toMap(value)
                }

                list.add(value)
            }
        }

        return list
    }
}
