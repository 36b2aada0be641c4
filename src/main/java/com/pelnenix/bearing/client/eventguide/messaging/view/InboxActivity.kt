/*
 * Lists one row per conversation, each holding the last message of a channel's history, and opens
 * the conversation screen for a tapped row. After binding, the service's 108 reply and each local
 * "com.pelnenix.messagingChange" broadcast send 112. Every valid 105 reply then replaces its
 * channel's row and re-sorts the list by InboxItem's own ordering. A 113 reply replaces the
 * empty-list text with the unavailable message.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage
import com.pelnenix.bearing.client.eventguide.messaging.model.InboxItem
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.widget.GuideActivity

/**
 * The inbox (nx://inbox): the last message of each of the user's conversations, newest first, with
 * its unread count; a row opens its conversation, "New message" one with an attendee picked.
 */
class InboxActivity : GuideActivity() {

    private val items = ArrayList<InboxItem>()
    private lateinit var adapter: ArrayAdapter<InboxItem>
    private lateinit var emptyView: TextView
    private val connection = MessagingConnection(this, ::onReply)
    /**
     * Registered in onCreate and unregistered in onDestroy, so refreshes are requested only while
     * the screen exists.
     */
    private val changeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            connection.send(112)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        title = getString(R.string.messaging_inbox_title)
        val content = layoutInflater.inflate(R.layout.messaging_list, findViewById<FrameLayout>(R.id.container))
        emptyView = content.findViewById(android.R.id.empty)
        emptyView.setText(R.string.messaging_inbox_empty)
        // The base adapter fills text1 of each simple_list_item_2 row with the item's toString,
        // and bindRow then overwrites both lines.
        adapter = object : ArrayAdapter<InboxItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).also { row -> bindRow(row, getItem(position)!!) }
        }
        content.findViewById<ListView>(android.R.id.list).apply {
            adapter = this@InboxActivity.adapter
            emptyView = this@InboxActivity.emptyView
            setOnItemClickListener { _, _, position, _ -> openConversation(items[position]) }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(changeReceiver, IntentFilter("com.pelnenix.messagingChange"))
        connection.bind()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeReceiver)
        connection.unbind()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.messaging_inbox_new, Menu.NONE, R.string.messaging_inbox_new)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    /** "New message" picks whom to write to (the attendee picker, for a message). */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.messaging_inbox_new) return super.onOptionsItemSelected(item)
        startActivity(Intent(this, AttendeePickerActivity::class.java).putExtras(
            AttendeePickerActivity.buildAttendeePickerBundle(AttendeePickerViewModel.Type.MESSAGE, emptyArray(), arrayListOf())))
        return true
    }

    private fun otherName(item: InboxItem): String {
        val message = item.message
        // Names the other side. Listed attendees, joined by ", ", come first. Otherwise it uses
        // the receiver's name when the user sent the last message, or else the sender's name. For
        // example, a last message from the user to Ann shows Ann, and a reply from Ann also shows
        // Ann.
        return item.attendees?.takeIf { it.isNotEmpty() }?.joinToString { it.name }
            ?: if (message.senderOid == User.getInstance().oid) message.json.optString("receiverName") else message.senderName
    }

    private fun bindRow(row: View, item: InboxItem) {
        // Unread counts come from PendingNotificationsCount per channel. A count of 0 or below
        // shows the name alone; a higher count is formatted in with the name.
        val pending = PendingNotificationsCount.getCount(item.message.channel)
        row.findViewById<TextView>(android.R.id.text1).text =
            if (pending > 0) getString(R.string.messaging_inbox_unread, otherName(item), pending) else otherName(item)
        row.findViewById<TextView>(android.R.id.text2).text = item.message.text
    }

    private fun onReply(msg: Message) {
        when (msg.what) {
            108 -> connection.send(112)
            105 -> {
                val history = (msg.obj as? HistoryMessage)?.history ?: return
                // An invalid or empty history changes nothing; otherwise its last message stands
                // for the channel.
                val last = history.takeIf { it.isValid() }?.messages()?.lastOrNull()?.first ?: return
                // Removing the channel's old row first keeps one row per channel, however often
                // its history arrives.
                items.removeAll { it.message.channel == last.channel }
                items.add(InboxItem(last))
                items.sort()
                adapter.notifyDataSetChanged()
            }
            113 -> emptyView.setText(R.string.messaging_unavailable)
        }
    }

    private fun openConversation(item: InboxItem) {
        // Takes the first oid other than the user's; a message with none gives an empty oid.
        val other = item.message.getOtherOids(User.getInstance().oid).firstOrNull().orEmpty()
        // Every query value is Uri.encode-d so names with & or spaces survive. Passing the channel
        // lets the conversation skip asking the API for one.
        val url = "nx://sendMessage?channel=${Uri.encode(item.message.channel)}&oid=${Uri.encode(other)}&name=${Uri.encode(otherName(item))}"
        startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(this, url))
    }
}
