package com.pelnenix.bearing.client.eventguide.messaging.model

/** A client's history request: [channel] and the filter type (MessageHistoryFilterFactory). */
class FilterMessage(val channel: String, val filterType: Int)
