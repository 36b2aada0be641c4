package com.pelnenix.bearing.client.eventguide.messaging.model

import org.json.JSONObject

/**
 * A control message on the user's targeted channel: {"type": ..., "metadata": {...}}.
 */
class TargetedMessage(private val json: JSONObject) {

    enum class TargetedMessageType { NEW_CHANNEL }

    /** NEW_CHANNEL: a channel between [senderOid] and [receiverOid] was opened. */
    class NewChannelMetadata(val senderOid: String, val receiverOid: String)

    /** Throws JSONException when the type is missing or unknown. */
    fun getMessageType(): TargetedMessageType = try {
        /**
         * valueOf is case-sensitive: "new_channel" is not accepted.
         */
        TargetedMessageType.valueOf(json.getString("type"))
    } catch (e: IllegalArgumentException) {
        // Rethrown as JSONException, so callers handle one exception type for any malformed
        // message.
        throw org.json.JSONException("Unknown targeted message type in $json")
    }

    fun getMetadata(): Any? = when (getMessageType()) {
        // "metadata", "senderOid" and "receiverOid" are all required and throw JSONException if
        // missing.
        TargetedMessageType.NEW_CHANNEL -> json.getJSONObject("metadata").let {
            NewChannelMetadata(it.getString("senderOid"), it.getString("receiverOid"))
        }
    }

    override fun toString() = "TargetedMessage($json)"
}
