/*
 * Shows one conversation as plain "sender: text" lines and sends new ones through the messaging
 * service bound by MessagingConnection. Once the service answers 108, the channel is taken from
 * the intent or requested from the messaging API for the two users' oids, and then 104, 110, 114
 * and 101 are sent for it. Replies 105 (a history) and 107 (a single message) fill the list only
 * when they belong to that channel. onDestroy sends 111 before unbinding.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingApiFactory
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilterFactory
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage
import com.pelnenix.bearing.client.eventguide.messaging.model.Message
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.widget.GuideActivity
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A conversation (nx://sendMessage?oid=<the other user's messaging id>&name=<their name>, and
 * channel=<channel> when known): the channel's messages as they come, and a box to send one. Without
 * a channel, the messaging server opens one between the two users.
 */
class ConversationActivity : GuideActivity() {

    private val lines = ArrayList<String>()
    private lateinit var adapter: ArrayAdapter<String>
    private var channel: String? = null
    private val otherOid: String by lazy { intent.getStringExtra("oid").orEmpty() }
    private val otherName: String by lazy { intent.getStringExtra("name").orEmpty() }
    /**
     * Created with the activity; replies arrive on the main thread and go to onReply.
     */
    private val connection = MessagingConnection(this, ::onReply)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        title = otherName
        channel = intent.getStringExtra("channel")
        val content = layoutInflater.inflate(R.layout.messaging_conversation, findViewById<FrameLayout>(R.id.container))
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, lines)
        content.findViewById<ListView>(R.id.messaging_conversation_list).adapter = adapter
        val text = content.findViewById<EditText>(R.id.messaging_conversation_text)
        content.findViewById<Button>(R.id.messaging_conversation_send).setOnClickListener {
            // Blank text is ignored, and so is any text before a channel is known, which keeps the
            // channel!! in send from failing.
            if (text.text.isNotBlank() && channel != null) {
                send(text.text.toString())
                text.text.clear()
            }
        }
        connection.bind()
    }

    override fun onDestroy() {
        connection.send(111)
        connection.unbind()
        super.onDestroy()
    }

    private fun onReply(msg: android.os.Message) {
        when (msg.what) {
            108 -> lifecycleScope.launch {
                // A channel from the intent is reused. Otherwise the API request runs on the IO
                // dispatcher, and a null answer or null name stops here with a toast.
                val name = channel ?: withContext(Dispatchers.IO) {
                    MessagingApiFactory.createMessagingAPI().requestChannel(listOf(User.getInstance().oid.orEmpty(), otherOid))?.name
                }
                if (name == null) {
                    Toast.makeText(this@ConversationActivity, R.string.messaging_unavailable, Toast.LENGTH_LONG).show()
                    return@launch
                }
                // Stored before any request goes out, so replies for this channel pass the channel
                // checks of 105 and 107.
                channel = name
                connection.send(104, name)
                connection.send(110, name)
                connection.send(114, name)
                connection.send(101, FilterMessage(name, MessageHistoryFilterFactory.FULL))
            }
            // A history that is not valid, or that belongs to another channel, is dropped.
            105 -> (msg.obj as? HistoryMessage)?.history?.takeIf { it.isValid() && it.channel == channel }?.let { history ->
                // Lines heard live while the history was on its way stay, after it
                val heard = lines.toList()
                lines.clear()
                history.messages().forEach { lines.add(line(it.first)) }
                // A heard line equal to one in the history is dropped. For example, heard ["A:
                // hi"] with history ["B: yo", "A: hi"] gives ["B: yo", "A: hi"], while a heard "A:
                // new" would follow them.
                lines.addAll(heard.filterNot { it in lines })
                adapter.notifyDataSetChanged()
            }
            107 -> (msg.obj as? Message)?.takeIf { it.channel == channel }?.let {
                lines.add(line(it))
                adapter.notifyDataSetChanged()
                // Each shown message sends 114 for its channel again, as is done when the
                // conversation opens.
                connection.send(114, it.channel)
            }
            113 -> Toast.makeText(this, R.string.messaging_unavailable, Toast.LENGTH_LONG).show()
        }
    }

    private fun line(message: Message) = "${message.senderName}: ${message.text}"

    private fun send(text: String) {
        val user = User.getInstance()
        val myName = listOfNotNull(user.firstName, user.lastName).joinToString(" ")
        // UTC time with milliseconds and a literal Z, formatted with US digits whatever the device
        // locale.
        val sendDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val json = JSONObject().put("text", text).put("senderOid", user.oid).put("senderName", myName)
            .put("receiverOid", otherOid).put("receiverName", otherName).put("sendDate", sendDate)
        // The message goes to the service with 100. The carbon copy to the messaging API follows
        // on the IO dispatcher, and its result is not checked.
        connection.send(100, Message(channel!!, json))
        AnalyticsEngine.logEventMessageSent(1, 1)
        lifecycleScope.launch(Dispatchers.IO) {
            MessagingApiFactory.createMessagingAPI().carbonCopy(text, user.oid.orEmpty(), myName, otherOid, otherName, sendDate)
        }
    }
}
