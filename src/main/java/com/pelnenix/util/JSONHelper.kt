package com.pelnenix.util

import org.json.JSONArray
import org.json.JSONObject

object JSONHelper {

    /** Whether [a] and [b] hold the same keys and values, in any key order. */
    @JvmStatic
    fun jsonEquals(a: JSONObject, b: JSONObject): Boolean =
        a.length() == b.length() && a.keys().asSequence().all { b.has(it) && valueEquals(a.get(it), b.get(it)) }

    /**
     * Numbers compare as doubles, so 1 and 1.0 are equal; JSONObject.NULL equals only itself.
     */
    private fun valueEquals(a: Any?, b: Any?): Boolean = when {
        a is JSONObject && b is JSONObject -> jsonEquals(a, b)
        a is JSONArray && b is JSONArray -> a.length() == b.length() && (0 until a.length()).all { valueEquals(a.get(it), b.get(it)) }
        a is Number && b is Number -> a.toDouble() == b.toDouble()
        else -> a == b
    }
}
