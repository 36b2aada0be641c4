package com.pelnenix.bearing.client.eventguide.messaging.filter

/**
 * Which part of a channel's history to fetch.
 */
sealed class MessageHistoryFilter(val channel: String?) {

    /** The whole (latest 100 messages of the) channel's history. */
    class FullMessageHistoryFilter(channel: String?) : MessageHistoryFilter(channel)
}

/** The last [count] messages of the channel. */
class LastMessageHistoryFilter(channel: String?, val count: Int?) : MessageHistoryFilter(channel)

/** The messages from [start] (a PubNub timetoken; negative: the latest) on, to count as pending. */
class PendingMessagesHistoryFilter(channel: String?, val start: Long) : MessageHistoryFilter(channel)
