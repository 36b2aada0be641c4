package com.pelnenix.bearing.client.eventguide.messaging.api

import com.pelnenix.bearing.client.model.Event

/**
 * The event is read when the API is created. An API kept across a change of event keeps the old
 * oid.
 */
object MessagingApiFactory {

    /** The messaging API of the selected event. */
    fun createMessagingAPI(): MessagingAPI = CompassMessagingAPI(Event.getSelectedEventOid())
}
