package com.pelnenix.bearing.client.model

import java.util.Date
import java.util.UUID

/**
 * One person's invitation to a schedule item (table "schedule_item_invitees"); the organizer's own
 * row has is_organizer = 1.
 */
class ScheduleItemInvitee : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    enum class State(private val value: String) {
        PENDING("pending"), ACCEPTED("accepted"), DECLINED("declined");

        /** The state as stored and sent. */
        fun value(): String = value

        companion object {
            /** A missing or unknown state reads as pending. */
            @JvmStatic
            fun from(value: String?): State = entries.firstOrNull { it.value == value } ?: PENDING
        }
    }

    val scheduleItemOid: String?
        get() = getAsString("schedule_item_oid")

    val state: State
        get() = State.from(getAsString("state"))

    /**
     * Runs synchronously, with null when the item oid is null or no row matches.
     */
    fun getAssociatedScheduleItem(callback: (ScheduleItem?) -> Unit) {
        callback(findFirstByOid(ScheduleItem::class.java, scheduleItemOid))
    }

    /**
     * Stores the new state, marked for upsync.
     */
    fun saveWithState(state: State) {
        // The state is put before saving, so the stored row carries both the new state and the
        // status "updated".
        put("state", state.value())
        saveWithStatus(ScheduleItem.Status.updated)
    }

    companion object {
        const val TABLE_NAME = "schedule_item_invitees"

        private fun newInvitee(itemOid: String, ident: String?, state: State, isOrganizer: Boolean) =
            ScheduleItemInvitee().apply {
                // Each invitation gets a fresh local oid. created_at is the device's current time
                // as a UTC stamp.
                oid = UUID.randomUUID().toString()
                put("schedule_item_oid", itemOid)
                put("ident", ident)
                put("state", state.value())
                // SQLite stores this as 1 or 0, which the is_organizer = 1 and = 0 queries depend
                // on.
                put("is_organizer", isOrganizer)
                put("created_at", SyncDateHelper.toZulu(Date()))
            }

        /**
         * Invites [attendees] to the item [itemOid] organized by [userIdent], whose own accepted
         * organizer row (which puts the item on the user's schedule) is added first if missing.
         * Returns the new invitations, to be sent.
         */
        @JvmStatic
        fun addAttendeesToScheduleItemInLocalDb(
            userIdent: String?, itemOid: String?, attendees: List<Attendee>?
        ): List<ScheduleItemInvitee> {
            // A null or empty item oid adds nothing, not even the organizer row.
            if (itemOid.isNullOrEmpty()) return emptyList()
            // Checked first, so repeated calls keep a single organizer row for the item.
            if (findFirstByCriteria(ScheduleItemInvitee::class.java, "schedule_item_oid = ? AND is_organizer = 1", itemOid) == null) {
                newInvitee(itemOid, userIdent, State.ACCEPTED, true).saveWithStatus(ScheduleItem.Status.added)
            }
            // Each attendee gets a new pending row, with no check against existing invitations. A
            // null list adds none and returns an empty list.
            return attendees.orEmpty().map { attendee ->
                newInvitee(itemOid, attendee.ident, State.PENDING, false).apply { saveWithStatus(ScheduleItem.Status.added) }
            }
        }
    }
}
