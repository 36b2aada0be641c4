/*
 * Handles PubNub subscribe events and acts only on incoming messages; every other callback is
 * empty. Each payload is parsed as JSON and unwrapped from a nameValuePairs object when one is
 * present. Payloads with a text key become a Message that is handed to the listener at once. Any
 * other payload is read as a targeted message. A NEW_CHANNEL targeted message starts a background
 * coroutine that refreshes the listener's subscriptions, requests the sender-receiver channel on
 * IO, and then asks the listener to subscribe to that channel.
 */
package com.pelnenix.bearing.client.eventguide.messaging.callback

import android.os.Messenger
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingApiFactory
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions
import com.pelnenix.bearing.client.eventguide.messaging.model.Message
import com.pelnenix.bearing.client.eventguide.messaging.model.TargetedMessage
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class SubPnCallback(val onMessageReceivedListener: MessagingService.IOnMessageReceived, private val serviceMessenger: Messenger?) : SubscribeCallback() {

    companion object {
        private const val TAG = "SubPnCallback"
    }

    /**
     * SupervisorJob keeps one failing channel-request coroutine from cancelling the scope, so
     * later targeted messages can still launch.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(TAG))

    override fun status(pubnub: PubNub, status: PNStatus) {}

    override fun message(pubnub: PubNub, message: PNMessageResult) {
        val channel = message.channel
        val msg: Message

        try {
            val jsonMessage = JSONObject(message.message.toString())  // JSON representation of pubnub payload

            // For example, {"nameValuePairs":{"text":"hi"}} is read as {"text":"hi"}, while a flat
            // {"text":"hi"} is used as it is.
            val msgJson: JSONObject = // if contains key - nameValuePairs then we need to get jsonObject from this key
                if (jsonMessage.has("nameValuePairs")) {
                    jsonMessage.getJSONObject("nameValuePairs")
                } else {
                    jsonMessage
                }
            // A text key is the only test for a chat message, so any other object, even an empty
            // one, goes down the targeted path.
            if (msgJson.has("text")) {
                msg = Message(channel, msgJson)
            } else  {
                // If no other special message-type then process the TargetedMessage
                subscribeToNewMessageChannel(TargetedMessage(msgJson))
                // Returning here keeps the listener from being called for targeted messages, whose
                // handling goes on asynchronously.
                return
            }
        } catch (e: JSONException) {
            // A JSONException thrown anywhere in the try block is logged, and the message is
            // dropped without notifying the listener.
            CCLogger.error(TAG, "message", "failed to parse json in message", e)
            return
        }
        // Delivery happens synchronously inside this PubNub callback, not in the coroutine scope.
        onMessageReceivedListener.onMessageReceived(msg, channel)
    }

    override fun presence(pubnub: PubNub, presence: PNPresenceEventResult) {}

    override fun signal(pubnub: PubNub, signal: PNSignalResult) {}

    override fun user(pubnub: PubNub, user: PNUserResult) {}

    override fun space(pubnub: PubNub, space: PNSpaceResult) {}

    override fun membership(pubnub: PubNub, membership: PNMembershipResult) {}

    override fun messageAction(pubnub: PubNub, messageAction: PNMessageActionResult) {}

    private fun subscribeToNewMessageChannel(targetedMessage: TargetedMessage) {
        val metadata: TargetedMessage.NewChannelMetadata
        try {

            // Every targeted type other than NEW_CHANNEL is ignored without logging.
            if (targetedMessage.getMessageType() != TargetedMessage.TargetedMessageType.NEW_CHANNEL) {
                return
            }

            // Metadata is read before launching, so the coroutine uses values fixed when the
            // message arrived, and a JSONException is still caught here.
            metadata = targetedMessage.getMetadata() as TargetedMessage.NewChannelMetadata
        } catch (e: JSONException) {
            CCLogger.error(TAG, "subscribeToNewMessageChannel", "Unable to handle targeted message = $targetedMessage", e)
            return
        }

        coroutineScope.launch {
            val messagingApi = MessagingApiFactory.createMessagingAPI()

            // Both network calls run on the IO dispatcher, and the result comes back to the
            // Default dispatcher for the subscribe step.
            val newChannel = withContext(Dispatchers.IO) {

                // Refresh the subscriptions before requesting the new channel
                val messagingSubscriptions: MessagingSubscriptions? = messagingApi.getSubscriptions()
                // A null subscriptions result leaves the listener's subscriptions unchanged, but
                // the channel is still requested.
                if(messagingSubscriptions != null) {
                    onMessageReceivedListener.setSubscriptions(messagingSubscriptions)
                }

                // Request the channel between sender and receiver so we can subscribe to it
                messagingApi.requestChannel(listOf(metadata.senderOid, metadata.receiverOid))
            }

            // This is null when requestChannel returned null.
            val channelName = newChannel?.name
            //Start receiving messages from this new channel
            if (serviceMessenger != null && channelName != null && channelName.isNotEmpty()) {
                // This step needs a non-null serviceMessenger and a non-empty name, so an empty
                // name from the server ends in the warning branch.
                onMessageReceivedListener.onNewChannelToSubscribe(channelName)
            } else {
                CCLogger.warn(TAG, "subscribeToNewMessageChannel", "Unable to request history for undefined targeted channel.")
            }
        }
    }
}
