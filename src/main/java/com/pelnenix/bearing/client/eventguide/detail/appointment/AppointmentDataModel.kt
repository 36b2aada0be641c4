package com.pelnenix.bearing.client.eventguide.detail.appointment

import android.database.Cursor
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject

/**
 * The people on an appointment: its invitee rows joined to the attendees they name.
 */
object AppointmentDataModel {

    /** Invitees (schedule_item_oid, is_organizer, state) with their attendee's columns. */
    const val SCHEDULE_INVITEES_ATTENDEE_TABLE =
        "schedule_item_invitees JOIN attendees ON attendees.ident = schedule_item_invitees.ident"

    /** The attendee's columns under their own names, the invitation's state as invitee_state. */
    @JvmField
    val appointmentAttendeeProjectionMap: Map<String, String> =
        Attendee.COLUMNS.associateWith { "attendees.$it AS $it" } + ("invitee_state" to "schedule_item_invitees.state AS invitee_state")

    /**
     * Expects a cursor over the attendee columns under their plain names, as
     * appointmentAttendeeProjectionMap gives them.
     */
    @JvmStatic
    fun attendeeFromCursor(cursor: Cursor): Attendee = SyncObject.fromCursor(Attendee::class.java, cursor)
}
