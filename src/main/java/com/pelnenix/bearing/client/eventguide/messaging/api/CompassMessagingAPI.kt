/*
 * Builds each endpoint URL under one event's messaging path and waits for the response on the
 * calling thread. It then turns the JSON answer into messaging models. Every call goes through
 * send, so any result other than JSON is logged and becomes null. The Boolean calls report that
 * null as false.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api

import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpRequest
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * [MessagingAPI] on the web API's messaging paths of [eventOid]; calls block, so they run off the
 * main thread.
 */
internal class CompassMessagingAPI(private val eventOid: String?) : MessagingAPI {

    companion object {
        private const val TAG = "CompassMessagingAPI"
    }

    /**
     * Example: path "subscriptions" for event E gives
     * base/api/client/v3/events/E/messaging/subscriptions. appendPath encodes the event oid, and a
     * null oid leaves an empty segment. The messaging path is appended as given, so callers encode
     * their own segments.
     */
    private fun url(path: String) = CompassUriBuilder(HostProviderManager.baseUrl())
        .appendEncodedPath("api/client/v3/events").appendPath(eventOid.orEmpty())
        .appendEncodedPath("messaging/$path").toString()

    /**
     * A JSON result with no body still counts as success and becomes an empty object.
     */
    private fun send(request: HttpRequest): JSONObject? =
        when (val result = request.waitForResponse()) {
            is JsonHttpResult -> result.json ?: JSONObject()
            else -> {
                CCLogger.warn(TAG, "send", "Messaging request failed: $result")
                null
            }
        }

    /**
     * MessagingChannel reads name with getString, so an answer without a name throws instead of
     * returning null.
     */
    override fun requestChannel(userOids: List<String>): MessagingChannel? =
        send(CompassHttpClient.getInstance().post(url("channels"), JSONObject().put("user_oids", JSONArray(userOids)), null))
            ?.let { MessagingChannel(it) }

    override fun carbonCopy(text: String, senderOid: String, senderName: String, receiverOid: String, receiverName: String, sendDate: String): Boolean {
        val body = JSONObject().put("text", text).put("sender_oid", senderOid).put("sender_name", senderName)
            .put("receiver_oid", receiverOid).put("receiver_name", receiverName).put("send_date", sendDate)
        return send(CompassHttpClient.getInstance().post(url("carbon_copies"), body, null)) != null
    }

    /**
     * Both oids are encoded here because url appends the messaging path unencoded.
     */
    override fun block(channelOid: String, userOid: String, on: Boolean): Boolean =
        send(CompassHttpClient.getInstance().put(url("channels/${android.net.Uri.encode(channelOid)}/blocks/${android.net.Uri.encode(userOid)}"),
            JSONObject().put("blocked", on), null)) != null

    override fun getSubscriptions(): MessagingSubscriptions? =
        send(CompassHttpClient.getInstance().get(url("subscriptions"), null, null))?.let { MessagingSubscriptions(it) }
}
