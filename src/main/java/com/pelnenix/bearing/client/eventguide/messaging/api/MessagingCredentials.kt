package com.pelnenix.bearing.client.eventguide.messaging.api

import org.json.JSONObject

/**
 * The PubNub keys the messaging server hands the user: publish, subscribe and the user's auth key.
 */
class MessagingCredentials(val publishKey: String?, val subscribeKey: String?, val authKey: String?) {

    /**
     * Absent keys are null.
     */
    constructor(json: JSONObject) : this(
        json.optString("publish_key", null), json.optString("subscribe_key", null), json.optString("auth_key", null)
    )

    /**
     * The log text shows only whether an auth key exists, never its value.
     */
    override fun toString() = "MessagingCredentials(publishKey=$publishKey, subscribeKey=$subscribeKey, authKey=${authKey?.let { "***" }})"
}
