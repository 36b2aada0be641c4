/*
 * Reads a session's live Q&A flags and its question-posting link from a JSON response shaped as
 * data.attributes and data.links.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa

import org.json.JSONObject

class SessionLiveQAState(json: JSONObject) {
    var isEnabled: Boolean = false
    var isActive: Boolean = false
    var isModerator: Boolean = false
    var postQuestionUrl: String? = null
        private set

    init {
        // If the data, attributes or links object is missing, the flags stay false and the URL
        // stays null, so a partial response does not throw here.
        json.optJSONObject("data")?.let { data ->
            data.optJSONObject("attributes")?.let { attributes ->
                this.isEnabled = attributes.optBoolean("enabled")
                this.isActive = attributes.optBoolean("active")
                this.isModerator = attributes.optBoolean("moderator")
            }
            data.optJSONObject("links")?.let { links ->
                this.postQuestionUrl = links.optString("create")
            }
        }
    }
}
