package com.pelnenix.bearing.client.eventguide.messaging.api

import org.json.JSONObject

/**
 * What the user may listen to: the PubNub credentials, the user's own targeted channel (control
 * messages such as new channels) and the event's chat channels by name.
 */
class MessagingSubscriptions(
    val credentials: MessagingCredentials?,
    val targetedChannel: String,
    val channels: MutableMap<String, MessagingChannel>
) {
    /**
     * "targeted_channel" is required. Absent channels give an empty map. For a repeated name the
     * later channel wins but keeps the first one's position.
     */
    constructor(json: JSONObject) : this(
        json.optJSONObject("credentials")?.let { MessagingCredentials(it) },
        json.getString("targeted_channel"),
        json.optJSONArray("channels").let { channels ->
            (0 until (channels?.length() ?: 0)).map { MessagingChannel(channels!!.getJSONObject(it)) }
                .associateByTo(LinkedHashMap()) { it.name }
        }
    )
}
