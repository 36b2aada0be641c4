package com.pelnenix.bearing.client.eventguide.messaging.model

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel

/** The service's history reply: the history, its channel, how many channels there are and the filter type. */
class HistoryMessage {
    /**
     * Must be set before it is read, or access throws UninitializedPropertyAccessException.
     */
    lateinit var history: MessageHistory
    var messageChannel: MessagingChannel? = null
    var totalChannels: Int = 0
    /**
     * The default of 0 is the full-history type.
     */
    var filterType: Int = 0
}
