package com.pelnenix.bearing.client.eventguide.messaging.model

import org.json.JSONObject

/**
 * A chat message of [channel]: its payload holds text, senderOid, senderName, receiverOid,
 * receiverName and sendDate (ISO-8601, so the text sorts by time).
 */
class Message(val channel: String, val json: JSONObject) {

    /**
     * Absent fields read as empty strings, never null. Only sendDate throws.
     */
    val text: String get() = json.optString("text")

    val senderOid: String get() = json.optString("senderOid")

    val senderName: String get() = json.optString("senderName")

    /** Throws JSONException when the payload has no send date. */
    val sendDate: String get() = json.getString("sendDate")

    /** The oids of the participants other than [myOid]. */
    fun getOtherOids(myOid: String?): List<String> =
        listOf(json.optString("senderOid"), json.optString("receiverOid")).filter { it.isNotEmpty() && it != myOid }.distinct()

    override fun toString() = "Message(channel=$channel, json=$json)"
}
