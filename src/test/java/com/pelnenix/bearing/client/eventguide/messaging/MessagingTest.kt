package com.pelnenix.bearing.client.eventguide.messaging

import android.content.ContentValues
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingCredentials
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions
import com.pelnenix.bearing.client.eventguide.messaging.callback.SubPnCallback
import com.pelnenix.bearing.client.eventguide.messaging.model.Message
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService
import com.pelnenix.bearing.client.eventguide.messaging.service.PubnubManager
import com.pelnenix.bearing.client.eventguide.messaging.view.ConversationActivity
import com.pelnenix.bearing.client.eventguide.messaging.view.InboxActivity
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.stubs.server.StandInServer
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.enums.PNStatusCategory
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private lateinit var server: StandInServer
    /**
     * Keys for the second user's own PubnubManager; the auth value is the key the server's
     * subscribers map is looked up by in these tests.
     */
    private val carolKeys = MessagingCredentials("pub-stand-in", "sub-stand-in", "auth-user-carol")

    @Before
    fun signInToAnEventWithMessaging() {
        server = StandInServer.startForApp("stubs/server/data.json")
        // The "messaging" entry in features is what this event offers; marking it downloaded,
        // saving it and selecting it lets the inbox open against it.
        Event.fromJSON(JSONObject().put("oid", "ev-harbour-summit").put("name", "Harbour Tech Summit").put("features", JSONArray().put("messaging")))
            .apply { setDownloaded(true); save(); Event.setSelectedEvent(this) }
        User.getInstance().saveEventProfile("ev-harbour-summit", JSONObject().put("oid", "user-ada").put("first_name", "Ada").put("last_name", "Lovelace")
            .put("access_token_info", JSONObject().put("access_token", "token-ada").toString()))
        // messaging_id and visible_on_attendee_list let this attendee be found by the picker
        // search and addressed as user-carol.
        StorageManager.getInstance().getEventDatabase("ev-harbour-summit").insert("attendees", null, ContentValues().apply {
            put("oid", "att-carol"); put("ident", "user-carol"); put("first_name", "Carol"); put("last_name", "Jones"); put("messaging_id", "user-carol"); put("visible_on_attendee_list", "1")
        })
    }

    @After
    fun stop() = server.stop()

    /**
     * These three are written from PubNub callback threads and polled from the test thread, hence
     * the thread-safe list and volatile flag.
     */
    private val carolChannels = CopyOnWriteArrayList<String>()
    @Volatile private var carolConnected = false
    private val carolConnectedTo = CopyOnWriteArrayList<String>()

    /**
     * Builds the second user's client with two listeners: a bare SubscribeCallback that only
     * records connection statuses and the channels they affected, and the app's SubPnCallback that
     * collects messages into received. When the app callback reports a new channel, the client
     * subscribes to it and records it, so later waits can tell when that channel has actually
     * connected.
     */
    private fun carolListening(channels: List<String>, received: MutableList<Message>): PubnubManager {
        val carol = PubnubManager(carolKeys)
        carol.initSubsAndListener(emptyList(), object : SubscribeCallback() {
            override fun status(pubnub: PubNub, status: PNStatus) { if (status.category == PNStatusCategory.PNConnectedCategory) { carolConnected = true; carolConnectedTo.addAll(status.affectedChannels.orEmpty()) } }
            override fun message(pubnub: PubNub, message: PNMessageResult) {}
            override fun presence(pubnub: PubNub, presence: PNPresenceEventResult) {}
            override fun signal(pubnub: PubNub, signal: PNSignalResult) {}
            override fun user(pubnub: PubNub, user: PNUserResult) {}
            override fun space(pubnub: PubNub, space: PNSpaceResult) {}
            override fun membership(pubnub: PubNub, membership: PNMembershipResult) {}
            override fun messageAction(pubnub: PubNub, messageAction: PNMessageActionResult) {}
        })
        carol.initSubsAndListener(channels, SubPnCallback(object : MessagingService.IOnMessageReceived {
            override fun onMessageReceived(message: Message, channel: String) { received.add(message) }
            override fun onNewChannelToSubscribe(channel: String) { carol.newSubscription(channel); carolChannels.add(channel) }
            override fun setSubscriptions(apiSubscriptions: MessagingSubscriptions) {}
        }, Messenger(Handler(Looper.getMainLooper()))))
        return carol
    }

    /**
     * Renders each adapter row and joins its two text views as "title | subtitle", for example
     * "Carol Jones (1 new) | See you at the booth".
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        .map { "${it.findViewById<TextView>(android.R.id.text1).text} | ${it.findViewById<TextView>(android.R.id.text2).text}" }

    @Test
    fun aMessageFromAnotherUserShowsInTheInboxAndOpensItsConversation() {
        // Publishes as the second user before the inbox exists, so the inbox must load the
        // conversation from the server rather than from a live subscription.
        PubnubManager(carolKeys).publishMessage(Message("chat-ada-carol", JSONObject().put("text", "See you at the booth")
            .put("senderOid", "user-carol").put("senderName", "Carol").put("receiverOid", "user-ada").put("receiverName", "Ada")
            .put("sendDate", "2026-01-01T10:00:00.000Z")))
        // The server stores messages keyed by channel name; once the channel key appears the
        // publish has landed.
        waitFor { server.data().getJSONObject("messaging").optJSONObject("messages")?.has("chat-ada-carol") == true }
        val app = RuntimeEnvironment.getApplication()
        val inbox = Robolectric.buildActivity(InboxActivity::class.java, IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://inbox")).setup().get()
        val list = inbox.findViewById<ListView>(android.R.id.list)

        // One row only: the sender's full name from the attendee row with the unread count, and
        // the message text as subtitle.
        waitFor { rows(list) == listOf("Carol Jones (1 new) | See you at the booth") }
        list.performItemClick(null, 0, 0)
        val opened = shadowOf(inbox).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, app.packageManager.resolveActivity(opened, 0)!!.activityInfo.name)
        assertEquals("chat-ada-carol", opened.getStringExtra("channel"))
    }

    @Test
    fun aConversationStartedFromTheInboxThroughThePickerReachesTheOtherUser() {
        // Empties the server's channel list so the channel the picker creates is at index 0, which
        // the check after the wait relies on.
        server.data().getJSONObject("messaging").put("channels", JSONArray())
        val carolReceived = CopyOnWriteArrayList<Message>()
        // The second user listens only on their targeted channel at first; the new conversation
        // channel reaches them through it.
        val carol = carolListening(listOf("targeted-user-carol"), carolReceived)
        waitFor { carolConnected }
        val app = RuntimeEnvironment.getApplication()
        val inbox = Robolectric.buildActivity(InboxActivity::class.java, IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://inbox")).setup().get()
        shadowOf(inbox).clickMenuItem(R.id.messaging_inbox_new)
        val picker = Robolectric.buildActivity(AttendeePickerActivity::class.java, shadowOf(inbox).nextStartedActivity).setup().get()
        // "ca" should match only the one seeded attendee, which the next wait checks by item
        // count.
        picker.findViewById<EditText>(R.id.search_field).setText("ca")
        val found = picker.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { found.adapter!!.itemCount == 1 }
        // A RecyclerView creates view holders only after measure and layout, so without this
        // findViewHolderForAdapterPosition returns null.
        found.measure(0, 0); found.layout(0, 0, 1000, 1000)
        found.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(picker).clickMenuItem(R.id.attendee_picker_done)
        val opened = shadowOf(picker).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, app.packageManager.resolveActivity(opened, 0)!!.activityInfo.name)
        val conversation = Robolectric.buildActivity(ConversationActivity::class.java, opened).setup().get()
        // The server opens the channel and tells Carol on her targeted channel; she subscribes to it (her subscribe loop joins it).
        waitFor { carolChannels.isNotEmpty() && carolChannels[0] in carolConnectedTo }
        // The channel the second user joined is the one the server recorded as the first channel.
        assertEquals(server.data().getJSONObject("messaging").getJSONArray("channels").getJSONObject(0).getString("name"), carolChannels[0])

        // Ada's own subscription holds the channel before she sends, so PubNub brings the message back to her conversation
        waitFor { server.data().getJSONObject("messaging").optJSONObject("subscribers")?.optJSONArray("auth-user-ada")?.toString()?.contains("\"${carolChannels[0]}\"") == true }
        val text = conversation.findViewById<EditText>(R.id.messaging_conversation_text).apply { setText("Hello Carol") }
        // Send takes once the conversation has its channel; the text then clears
        waitFor { conversation.findViewById<Button>(R.id.messaging_conversation_send).performClick(); text.text.isEmpty() }

        // The second user's SubPnCallback received exactly the one text the form sent.
        waitFor { carolReceived.map { it.text } == listOf("Hello Carol") }
        val lines = conversation.findViewById<ListView>(R.id.messaging_conversation_list)
        // The sender's own conversation lists the echoed message once, formatted as "full name:
        // text".
        waitFor { lines.adapter.count == 1 && lines.adapter.getItem(0) == "Ada Lovelace: Hello Carol" }
        // The server stores one carbon copy for the one message sent.
        waitFor { server.data().getJSONObject("messaging").optJSONArray("carbon_copies")?.length() == 1 }
        // The second user's client is created by the test, not by the app, so the test stops it
        // itself.
        carol.stopPubnub()
    }

    @Test
    fun withoutPubNubKeysTheInboxSaysMessagingIsUnavailable() {
        // Without the subscribe key in the server's messaging data, the inbox falls back to its
        // empty view with the unavailable text.
        server.data().getJSONObject("messaging").remove("subscribe_key")
        val app = RuntimeEnvironment.getApplication()
        val inbox = Robolectric.buildActivity(InboxActivity::class.java, IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://inbox")).setup().get()
        val empty = inbox.findViewById<TextView>(android.R.id.empty)
        waitFor { empty.text == app.getString(R.string.messaging_unavailable) }
    }
}
