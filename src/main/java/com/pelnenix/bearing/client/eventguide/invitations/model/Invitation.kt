/*
 * Reads pending schedule invitations from the local database, both to count them for a badge and
 * to turn query rows into Appointment objects. The count query matches the current user's ident
 * and the pending state, skips invitations where the user is the organizer and, unless a feature
 * flag is on, skips external appointments. appointmentsFromCursor reads columns named by the
 * aliases in projection and folds consecutive rows with the same appointment oid into one
 * appointment, handing each group to bindInvitation. The requester names list is shared by those
 * two steps: bindInvitation joins it and then clears it, so each appointment starts with an empty
 * list.
 */
package com.pelnenix.bearing.client.eventguide.invitations.model

import android.content.ContentValues
import android.database.Cursor
import android.text.TextUtils
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.SyncDateHelper
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.FullName
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.util.copySparseContentsTo
import java.util.Date
import java.util.TimeZone

object Invitation {

    /**
     * The SQL is rebuilt on every access, so the feature flag is read each time. The two
     * placeholders take the invitee ident and the state, and rows come newest invitation first.
     */
    private val query: String
        get() {
            val sql = "select sched.oid AS oid,sched.appointment_type AS appointment_type,inv.created_at AS sort_date from schedule_item_invitees AS inv join schedule_items AS sched ON inv.schedule_item_oid = sched.oid where inv.ident = ? AND inv.state = ? AND inv.is_organizer = 0"
            val filtered = if (!ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline")) {
                "$sql AND sched.appointment_type != 'external'"
            } else sql
            return "$filtered ORDER BY sort_date desc"
        }

    @JvmStatic
    val projection: Map<String, String>

    init {
        val columns = sequenceOf(
                "appointment_oid" to "schedule_items.oid",
                "start_datetime" to "schedule_items.start_datetime",
                "end_datetime" to "schedule_items.end_datetime",
                "entity_record_oid" to "schedule_items.entity_record_oid",
                "name" to "schedule_items.name",
                "location" to "schedule_items.location",
                "requester_first_name" to "requester_info.first_name",
                "requester_last_name" to "requester_info.last_name",
                "requester_suffix" to "requester_info.suffix",
                "requester_visible_on_attendee_list" to "requester_info.visible_on_attendee_list",
                "requester_ident" to "requester_info.ident",
                "invitee_ident" to "invitee.ident",
                "invitee_state" to "invitee.state",
                "invitation_created_at" to "invitee.created_at",
                "available_actions" to "schedule_items.available_actions",
                "appointment_type" to "schedule_items.appointment_type")

        // Each entry maps an alias to a qualified column with an AS clause, so "name" becomes
        // "schedule_items.name AS name" and a cursor can be read by alias.
        projection = columns.associate { (k, v) -> k to "$v AS $k" }
    }

    @JvmStatic
    fun getBadgeCount(): Int {
        // Only the row count is used. use closes the cursor, and a null cursor leaves the count at
        // 0.
        val cursor = StorageManager.getInstance().databaseQueryHelper.cursorForRawQuery(query, User.getInstance().ident, ScheduleItemInvitee.State.PENDING.value())
        var count = 0

        if (cursor != null) {
            cursor.use { count = it.count }
        }

        return count
    }

    private fun getDate(dateTime: String, tz: TimeZone): Date =
            SyncDateHelper.getDate(dateTime, tz)

    @JvmStatic
    fun appointmentsFromCursor(cursor: Cursor?): List<Appointment> {
        // A null or empty cursor returns an empty list, so the loop and the final bind below never
        // run on zero rows.
        if (cursor == null || cursor.count <= 0) return listOf()
        val invitations = arrayListOf<Appointment>()
        // Holds the oid of the appointment being collected; null means no group has started yet.
        var oid: String? = null
        var invitationValues = ContentValues()
        val names = arrayListOf<String>()
        // Scratch holder for one row's name columns, cleared before each row so values from the
        // previous row don't leak in.
        var values = ContentValues()
        val oidIndex = cursor.getColumnIndex("appointment_oid")
        val visibleOnAttendeeListIndex = cursor.getColumnIndex("requester_visible_on_attendee_list")

        cursor.moveToFirst()
        do {
            val newOid = cursor.getString(oidIndex)
            val visibleOnAttendeeList = cursor.getInt(visibleOnAttendeeListIndex) == 1
            // A new oid closes the previous group. For rows A, A, B, appointment A is bound with
            // its names when B is reached, and B is bound after the loop. Rows of the same oid
            // that aren't adjacent produce separate appointments.
            if (newOid != oid) {
                if (oid != null) {
                    invitations.add(bindInvitation(invitationValues, names))
                }
                invitationValues = ContentValues()
                // Appointment fields are taken from the first row of each group only.
                cursor.copySparseContentsTo(invitationValues,
                		"appointment_oid", "name", "start_datetime", "end_datetime", "location", "invitee_state", "appointment_type", "requester_ident")
                oid = newOid
            }
            values.clear()
            // A requester who is not visible on the attendee list adds no name, so an appointment
            // can end up with an empty requester string.
            if (visibleOnAttendeeList) {
                cursor.copySparseContentsTo(values, "requester_first_name", "requester_last_name", "requester_suffix")
                names += nameFromContentValues(values)
            }
        } while (cursor.moveToNext())

        // The loop binds only when the oid changes, so the last group must be bound here.
        invitations.add(bindInvitation(invitationValues, names))

        return invitations
    }

    @JvmStatic
    internal fun bindInvitation(invitationValues: ContentValues, names: MutableList<String>): Appointment {
        val name = invitationValues.getAsString("name")
        val startDateTime = invitationValues.getAsString("start_datetime")
        val endDateTime = invitationValues.getAsString("end_datetime")
        val location = invitationValues.getAsString("location")
        val requesterIdent = invitationValues.getAsString("requester_ident")
        val appointmentType = invitationValues.getAsString("appointment_type")
        val namesStringCSV = namesFromRequesters(names)
        val isCurrentUserRequester = User.getInstance().ident == requesterIdent
        // All requester names go into a single attendee entry as one comma-separated name. isSelf
        // compares the row's requester ident with the current user.
        val requesters = arrayListOf(AppointmentAttendee.Builder()
                .name(namesStringCSV)
                .isSelf(isCurrentUserRequester)
                .build())
        val invitationState = ScheduleItemInvitee.State
                .from(invitationValues.getAsString("invitee_state"))
        // Start and end strings are parsed in the selected event's time zone.
        val tz = Event.getSelectedEventTimeZone()
        return Appointment.Builder(invitationValues.getAsString("appointment_oid"))
                .name(name)
                .location(location)
                .appointmentStartDateTime(getDate(startDateTime, tz))
                .appointmentEndDateTime(getDate(endDateTime, tz))
                .appointmentRequesters(requesters)
                .appointmentState(invitationState)
                .appointmentType(appointmentType)
                .build()
    }

    /**
     * Joins with ", " so ["first", "second"] becomes "first, second". It then clears the caller's
     * list, which resets it for the next group.
     */
    private fun namesFromRequesters(requesters: MutableList<String>): String {
        val namesStringCSV = TextUtils.join(", ", requesters)
        requesters.clear()
        return namesStringCSV
    }

    /**
     * Builds the display name from first name, last name and suffix, passing null in the third
     * position.
     */
    private fun nameFromContentValues(values: ContentValues): String {
        return FullName(values.getAsString("requester_first_name"), values.getAsString("requester_last_name"), null, values.getAsString("requester_suffix")).toString()
    }
}
