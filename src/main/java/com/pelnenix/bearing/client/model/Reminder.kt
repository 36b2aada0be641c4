package com.pelnenix.bearing.client.model

import java.util.Date

/**
 * A reminder set on a schedule entry (table "reminders"): it fires at [fireDate], some minutes
 * before the entry's start, [startDatetime].
 */
class Reminder : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    val startDatetime: Date?
        get() = SyncDateHelper.fromZulu(getAsString("start_datetime"))

    /**
     * Both dates are read as UTC stamps, unlike ScheduleItem's local times.
     */
    val fireDate: Date?
        get() = SyncDateHelper.fromZulu(getAsString("fire_date"))

    companion object {
        const val TABLE_NAME = "reminders"

        /** The reminder choices, in minutes before the start; index 0 is "no reminder". */
        private val INTERVAL_MINUTES = intArrayOf(0, 5, 15, 30, 60)

        // Index 0 to 4 maps to 0, 5, 15, 30 or 60 minutes, and any other index throws
        // ArrayIndexOutOfBoundsException. The reverse lookup turns an unlisted lead such as 10
        // minutes (indexOf -1) into 0.
        @JvmStatic
        fun reminderIntervalMinutesForIndex(index: Int): Int = INTERVAL_MINUTES[index]

        /** The choice of [minutes] before the start, or 0 (none) for another lead time. */
        @JvmStatic
        fun reminderIntervalIndexForMinutes(minutes: Int): Int = INTERVAL_MINUTES.indexOf(minutes).coerceAtLeast(0)

        /** The reminder of the entry [entityRecordOid], if one is set. */
        @JvmStatic
        fun reminderForOid(entityRecordOid: String): Reminder? =
            findFirstByField(Reminder::class.java, "entity_record_oid", entityRecordOid)
    }
}
