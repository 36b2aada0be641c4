package com.pelnenix.bearing.client.eventguide.messaging.filter

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel

/**
 * Maps the filter types of the service's clients to filters: 0 the full history, 1 the pending
 * messages, 2 the last message.
 */
object MessageHistoryFilterFactory {
    const val FULL = 0
    const val PENDING = 1
    const val LAST = 2

    fun filterFromType(channel: MessagingChannel?, type: Int): MessageHistoryFilter? {
        // Without a channel or a name there is no filter, whatever the type.
        val name = channel?.name ?: return null
        return when (type) {
            FULL -> MessageHistoryFilter.FullMessageHistoryFilter(name)
            // A negative start asks for the latest messages.
            PENDING -> PendingMessagesHistoryFilter(name, -1L)
            // Fetches a single message.
            LAST -> LastMessageHistoryFilter(name, 1)
            else -> null
        }
    }

    /**
     * The when is exhaustive over the sealed class, so a new filter does not compile until it is
     * mapped here.
     */
    fun typeForFilter(filter: MessageHistoryFilter): Int = when (filter) {
        is MessageHistoryFilter.FullMessageHistoryFilter -> FULL
        is PendingMessagesHistoryFilter -> PENDING
        is LastMessageHistoryFilter -> LAST
    }
}
