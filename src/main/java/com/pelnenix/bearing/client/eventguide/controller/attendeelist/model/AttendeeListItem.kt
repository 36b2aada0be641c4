package com.pelnenix.bearing.client.eventguide.controller.attendeelist.model

/**
 * An entry of the attendee list; one built with nothing set stands for a hidden attendee.
 */
class AttendeeListItem private constructor() {

    class Builder {
        fun build() = AttendeeListItem()
    }
}
