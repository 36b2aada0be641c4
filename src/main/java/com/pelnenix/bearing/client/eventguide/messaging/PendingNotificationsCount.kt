package com.pelnenix.bearing.client.eventguide.messaging

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory
import com.pelnenix.bearing.client.model.User

/**
 * The number of unread messages per channel while the messaging service runs. A channel's count is
 * reset when its conversation is read, which also remembers when it was read (in preferences), so
 * the history fetched at start counts only the messages from others after that. Every change is
 * announced with the local broadcast "com.pelnenix.messagingChange".
 */
object PendingNotificationsCount {
    private const val PREFERENCES = "messaging_last_read"
    /**
     * Guarded by this object's monitor. Broadcasts are sent after the lock is released.
     */
    private val counts = HashMap<String, Int>()

    @Synchronized
    fun clear() = counts.clear()

    @Synchronized
    fun getCount(channel: String): Int = counts[channel] ?: 0

    fun handlePendingHistory(history: MessageHistory, context: Context) {
        if (!history.isValid()) return
        // A channel never read has 0 stored, so every message from others counts.
        val lastRead = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getLong(history.channel, 0L)
        val myOid = User.getInstance().oid
        // The user's own messages never count. A message whose timetoken is missing reads as 0 and
        // never counts.
        val pending = history.messages().count { (message, timetoken) -> timetoken > lastRead && message.senderOid != myOid }
        setCount(history.channel, pending, context)
    }

    fun setPendingNotificationsCount(channel: String, count: Int, context: Context) {
        // Only a reset to zero marks the conversation read. Other counts leave the stored time as
        // it was.
        if (count == 0) {
            // PubNub timetokens count 100 ns steps since 1970.
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong(channel, System.currentTimeMillis() * 10_000).apply()
        }
        setCount(channel, count, context)
    }

    fun incrementCount(channel: String, context: Context) {
        // The read and the write happen under one lock, so concurrent increments are not lost.
        synchronized(this) { counts[channel] = getCount(channel) + 1 }
        announce(context)
    }

    private fun setCount(channel: String, count: Int, context: Context) {
        synchronized(this) { counts[channel] = count }
        announce(context)
    }

    private fun announce(context: Context) =
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.pelnenix.messagingChange"))
}
