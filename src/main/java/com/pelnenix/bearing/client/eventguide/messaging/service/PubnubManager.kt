/*
 * Wraps one PubNub client built from the messaging credentials, the signed-in user's oid as its
 * UUID and a configurable origin. Callers first add their listener and starting channels with
 * initSubsAndListener, then add or drop channels one at a time, publish messages and fetch history
 * asynchronously. reconnect and stopPubnub act on the same client, and after stopPubnub it is
 * destroyed.
 */
package com.pelnenix.bearing.client.eventguide.messaging.service

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingCredentials
import com.pelnenix.bearing.client.eventguide.messaging.model.Message
import com.pelnenix.bearing.client.eventguide.messaging.util.JsonUtil
import com.pelnenix.bearing.client.model.User
import com.pelnenix.util.CCLogger
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNPublishResult
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.history.PNHistoryResult

/**
 * The messaging service's PubNub client, made with the user's [credentials] and, as its origin,
 * R.string.messaging_pubnub_origin unless the system property "bearing.pubnub.origin" gives another.
 */
class PubnubManager(credentials: MessagingCredentials?) {

    companion object {
        private const val TAG = "PubnubManager"
        private const val ORIGIN_PROPERTY = "bearing.pubnub.origin"
    }

    /**
     * Built once per manager. With null credentials every key is set to null, and the UUID is left
     * unset when the user has no oid.
     */
    private val pubnub: PubNub = PubNub(PNConfiguration().apply {
        val resources = ApplicationDelegate.getContext().resources
        setPublishKey(credentials?.publishKey)
        setSubscribeKey(credentials?.subscribeKey)
        setAuthKey(credentials?.authKey)
        User.getInstance().oid?.let { setUuid(it) }
        setOrigin(System.getProperty(ORIGIN_PROPERTY) ?: resources.getString(R.string.messaging_pubnub_origin))
        setSecure(resources.getBoolean(R.bool.messaging_pubnub_secure))
    })

    fun initSubsAndListener(channels: List<String>, callback: SubscribeCallback) {
        // The listener is added even when there are no channels, so channels subscribed later
        // through newSubscription still reach it; an empty list skips the subscribe call.
        pubnub.addListener(callback)
        if (channels.isNotEmpty()) {
            pubnub.subscribe().channels(channels).execute()
        }
    }

    fun newSubscription(channel: String) {
        // Skips a channel already in the client's subscribed set, so repeated calls for one
        // channel subscribe only once.
        if (channel !in pubnub.subscribedChannels) {
            pubnub.subscribe().channels(listOf(channel)).execute()
        }
    }

    fun unsubscribe(channel: String) = pubnub.unsubscribe().channels(listOf(channel)).execute()

    fun publishMessage(message: Message) {
        // The message's JSON is sent as a map. The callback only logs a failure; nothing is
        // retried or reported to the caller.
        pubnub.publish().channel(message.channel).message(JsonUtil.toMap(message.json))
            .async(object : PNCallback<PNPublishResult> {
                override fun onResponse(result: PNPublishResult?, status: PNStatus) {
                    if (status.isError) CCLogger.error(TAG, "publishMessage", "Unable to publish to ${message.channel}: ${status.errorData}")
                }
            })
    }

    /** [start] below 0 means no start bound. */
    fun getHistory(channel: String, count: Int?, reverse: Boolean, start: Long, callback: PNCallback<PNHistoryResult>) {
        // A null count asks for 100 messages, and each entry comes with its timetoken.
        pubnub.history().channel(channel).count(count ?: 100).reverse(reverse).includeTimetoken(true)
            .apply { if (start >= 0) start(start) }
            .async(callback)
    }

    fun reconnect() = pubnub.reconnect()

    fun stopPubnub() {
        // Channels are dropped while the client still runs; destroy then stops it.
        pubnub.unsubscribeAll()
        pubnub.destroy()
    }
}
