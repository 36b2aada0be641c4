/*
 * Keeps one shared AttendeeListItem built by the Builder with nothing set.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.model

object HiddenAttendeeListItem {
    @JvmField
    val instance: AttendeeListItem = AttendeeListItem.Builder().build()
}
