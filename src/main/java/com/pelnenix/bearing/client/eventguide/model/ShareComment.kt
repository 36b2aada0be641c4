package com.pelnenix.bearing.client.eventguide.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * A comment on a shared feed item, as the server sends it (JSON); its "flag" object tells whether
 * the user flagged it ("includes_you").
 */
@Parcelize
class ShareComment(private var json: String) : Parcelable {

    /**
     * A null object is stored as "{}".
     */
    constructor(json: JSONObject?) : this((json ?: JSONObject()).toString())

    val oid: String
        get() = toJSON().optString("oid")

    /**
     * The JSON is parsed again on each call, so edits to the returned object are not kept.
     */
    fun toJSON() = JSONObject(json)

    var flagIncludesYou: Boolean
        get() = JSONObject(json).optJSONObject("flag")?.optBoolean("includes_you") ?: false
        set(value) {
            val comment = JSONObject(json)
            // Other fields of "flag" are kept; only "includes_you" is replaced.
            comment.put("flag", (comment.optJSONObject("flag") ?: JSONObject()).put("includes_you", value))
            json = comment.toString()
        }
}
