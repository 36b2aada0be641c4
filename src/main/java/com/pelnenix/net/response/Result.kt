package com.pelnenix.net.response

import org.json.JSONException
import org.json.JSONTokener

/**
 * A reply's body read as its type: for "application/json" a JSONObject or JSONArray (null for an
 * empty body), otherwise the text itself.
 */
class Result private constructor(val content: Any?) {

  companion object {
    @JvmStatic
    @Throws(ResultException::class)
    fun fromContent(content: String, responseType: String): Result {
      // Any other type keeps the text as given; a charset suffix such as "application/json;
      // charset=utf-8" still matches.
      if (!responseType.startsWith("application/json")) return Result(content)
      // A blank JSON body is null content, not an error.
      if (content.isBlank()) return Result(null)
      return try {
        // nextValue() also accepts a bare string, number or boolean, not just an object or array.
        Result(JSONTokener(content).nextValue())
      } catch (e: JSONException) {
        throw ResultException(e)
      }
    }
  }
}
