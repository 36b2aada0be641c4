package com.pelnenix.bearing.client.model

import org.json.JSONArray
import java.util.Date
import java.util.UUID

/**
 * An appointment or personal item on the user's schedule (table "schedule_items"). Its times are
 * the event's local time, as the schedule lists store them.
 */
class ScheduleItem : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    /** The sync states of a locally changed item, stored as their names in "status". */
    @Suppress("EnumEntryName")
    enum class Status { added, updated, deleted }

    /** Typed as the Java getter it reads: detail links take it as String, the item form sets String?. */
    var name
        get() = getAsString("name")
        set(value) = put("name", value)

    var location: String?
        get() = getAsString("location")
        set(value) = put("location", value)

    var note: String?
        get() = getAsString("note")
        set(value) = put("note", value)

    /**
     * Read and written in the selected event's time zone. A Date at 07:00 UTC with an event zone
     * of UTC+2 is stored with "09:00:00.000". Changing the selected event between a write and a
     * read shifts the time.
     */
    var startDatetime: Date?
        get() = localDate("start_datetime")
        set(value) = putLocalDate("start_datetime", value)

    var endDatetime: Date?
        get() = localDate("end_datetime")
        set(value) = putLocalDate("end_datetime", value)

    /** "native" for items made in the app, "external" for those of an outside calendar... */
    var appointmentType: String?
        get() = getAsString("appointment_type")
        set(value) = put("appointment_type", value)

    /** What the user may do with the item ("edit", "delete", ...), stored as a JSON array. */
    var availableActions: List<String>
        get() = getAsString("available_actions")?.let { text ->
            JSONArray(text).let { array -> (0 until array.length()).map { array.getString(it) } }
        } ?: emptyList()
        set(value) = put("available_actions", JSONArray(value).toString())

    /**
     * Holds the Status name written by saveWithStatus, for example "updated".
     */
    val status: String?
        get() = getAsString(COL_STATUS)

    val entityTableName: String?
        get() = getAsString("entity_table_name")

    val entityRecordOid: String?
        get() = getAsString("entity_record_oid")

    /**
     * Stored through the Boolean overload of put.
     */
    fun setIsUserUpdated(isUserUpdated: Boolean) = put("is_user_updated", isUserUpdated)

    /**
     * A new item gets a local oid, which its invitees refer to until the server's replaces it.
     */
    override fun save(): Long {
        // Only a null or empty oid gets a random UUID; an existing oid, local or from the server,
        // is kept.
        if (oid.isNullOrEmpty()) oid = UUID.randomUUID().toString()
        return super.save()
    }

    /**
     * Calls back with the number of invitees, the organizer left out.
     */
    fun getInviteeCount(callback: (Int) -> Unit) {
        // Runs synchronously, so the callback fires before this returns. A null item oid is
        // matched as the empty string.
        callback(findByCriteria(
            ScheduleItemInvitee::class.java, "schedule_item_oid = ? AND is_organizer = 0", arrayOf(oid.orEmpty())
        ).size)
    }

    /**
     * Calls back with the signed-in user's own invitation to this item, or null.
     */
    fun getSelfScheduleItemInvitee(callback: (ScheduleItemInvitee?) -> Unit) {
        // Runs synchronously. A null item oid or user ident is matched as the empty string.
        callback(findFirstByCriteria(
            ScheduleItemInvitee::class.java, "schedule_item_oid = ? AND ident = ?", oid.orEmpty(), User.getInstance().ident.orEmpty()
        ))
    }

    /**
     * Empty text reads as null, like a missing column. Text not in LOCAL_DATE_FORMAT throws
     * ParseException.
     */
    private fun localDate(column: String): Date? =
        getAsString(column)?.ifEmpty { null }?.let { SyncDateHelper.getDate(it, Event.getSelectedEventTimeZone()) }

    private fun putLocalDate(column: String, date: Date?) =
        put(column, date?.let { SyncDateHelper.getString(it, Event.getSelectedEventTimeZone()) })

    companion object {
        const val TABLE_NAME = "schedule_items"
    }
}
