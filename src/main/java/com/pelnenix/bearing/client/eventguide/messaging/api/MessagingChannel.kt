package com.pelnenix.bearing.client.eventguide.messaging.api

import org.json.JSONObject

/**
 * A chat channel of an event and the messaging ids (user oids) of its members, when known.
 */
class MessagingChannel(val name: String, val eventOid: String?, val users: List<String>?) {

    /**
     * "name" is required and throws JSONException if missing. An absent event_oid or users gives
     * null, not an empty value.
     */
    constructor(json: JSONObject) : this(
        json.getString("name"),
        json.optString("event_oid", null),
        json.optJSONArray("users")?.let { users -> (0 until users.length()).map { users.getString(it) } }
    )

    override fun toString() = "MessagingChannel(name=$name, eventOid=$eventOid, users=$users)"
}
