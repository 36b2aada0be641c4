package com.pelnenix.bearing.client.eventguide.messaging.model

import com.pubnub.api.models.consumer.history.PNHistoryResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A channel's history as text: `[[{"message": payload, "timetoken": t}, ...], start, end]`, the
 * form PubNub answers with timetokens ("[[],0,0]" when empty).
 */
class MessageHistory(val channel: String, val history: String) {

    companion object {
        fun pnHistoryToString(result: PNHistoryResult?): String? {
            // A null result gives null, not the empty form "[[],0,0]".
            result ?: return null
            val items = JSONArray()
            result.messages?.forEach { item ->
                items.put(JSONObject().put("message", JSONTokener(item.entry.toString()).nextValue()).put("timetoken", item.timetoken ?: 0L))
            }
            return JSONArray().put(items).put(result.startTimetoken ?: 0L).put(result.endTimetoken ?: 0L).toString()
        }
    }

    fun isValid(): Boolean = try {
        // Only checks that the first element is an array. The start and end values are not
        // checked.
        JSONArray(history).getJSONArray(0)
        true
    } catch (e: JSONException) {
        false
    }

    /** The chat messages with their timetokens, oldest first; payloads wrapped in nameValuePairs are unwrapped. */
    fun messages(): List<Pair<Message, Long>> {
        // Throws JSONException on text that is not valid, so callers check isValid first.
        val items = JSONArray(history).getJSONArray(0)
        return (0 until items.length()).map { items.getJSONObject(it) }.mapNotNull { item ->
            val payload = item.optJSONObject("message")?.let { it.optJSONObject("nameValuePairs") ?: it }
            // Payloads without "text", such as control messages, are skipped. A missing timetoken
            // reads as 0.
            if (payload != null && payload.has("text")) Message(channel, payload) to item.optLong("timetoken") else null
        }
    }
}
