/*
 * Holds one appointment as fixed values. The constructor is private, so a Builder is the only way
 * to make one. The Builder takes the oid up front and collects the rest through chained setters,
 * each returning the builder. build() copies the builder's current values into a new Appointment.
 */
package com.pelnenix.bearing.client.eventguide.detail.model

import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import java.util.Date

/**
 * An appointment as the invitations list shows it: the schedule item, who asked for it and the
 * user's answer.
 */
class Appointment private constructor(builder: Builder) {
    val oid: String = builder.oid
    val name: String? = builder.name
    val location: String? = builder.location
    val startDateTime: Date? = builder.startDateTime
    val endDateTime: Date? = builder.endDateTime
    val requesters: List<AppointmentAttendee> = builder.requesters
    val state: ScheduleItemInvitee.State? = builder.state
    val appointmentType: String? = builder.appointmentType

    /**
     * Any value never set stays null, and requesters stays an empty list. The date and state
     * setters accept only non-null values, so those fields are null only when never set.
     */
    class Builder(internal val oid: String) {
        internal var name: String? = null
        internal var location: String? = null
        internal var startDateTime: Date? = null
        internal var endDateTime: Date? = null
        internal var requesters: List<AppointmentAttendee> = emptyList()
        internal var state: ScheduleItemInvitee.State? = null
        internal var appointmentType: String? = null

        fun name(name: String?) = apply { this.name = name }
        fun location(location: String?) = apply { this.location = location }
        fun appointmentStartDateTime(date: Date) = apply { startDateTime = date }
        fun appointmentEndDateTime(date: Date) = apply { endDateTime = date }
        fun appointmentRequesters(requesters: List<AppointmentAttendee>) = apply { this.requesters = requesters }
        fun appointmentState(state: ScheduleItemInvitee.State) = apply { this.state = state }
        fun appointmentType(type: String?) = apply { appointmentType = type }
        fun build() = Appointment(this)
    }
}
