package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.util.db.StorageManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Whether an event shows its times in its own time zone or in the device's, as the event's
 * setting "time_zone_display" ("event" or "device") says; the event's zone when unset.
 */
object TimeZoneDisplay {
    enum class DisplayType { EVENT, DEVICE }

    /**
     * SQL expressions over a list's start_datetime (the event's local time) in the display zone:
     * the date key of a schedule day ("yyyy MM dd e", e being the ISO day of week), and the tests
     * for the days before the event's first day and after its last.
     */
    class TimeZoneStrategy(
        val dateComparisonExpression: String,
        val beforeEventExpression: String,
        val afterEventExpression: String
    )

    @JvmStatic
    fun getTimeZoneDisplayType(eventOid: String?): DisplayType {
        val event = SyncObject.findFirstByOid(Event::class.java, eventOid)
        /**
         * Unknown or not-downloaded events default to EVENT without opening an event database.
         */
        if (event == null || !event.isDownloaded) return DisplayType.EVENT
        val value = StorageManager.getInstance().getEventDatabase(event.oid)
            .query("settings", arrayOf("value"), "name = ?", arrayOf("time_zone_display"), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }
        /**
         * The comparison ignores case. Any other value, including a missing row, means EVENT.
         */
        return if ("device".equals(value, ignoreCase = true)) DisplayType.DEVICE else DisplayType.EVENT
    }

    @JvmStatic
    fun getPreferredTimeZone(event: Event?): TimeZone {
        val eventZone = event?.timeZone()
        // The device zone is also used when the event has no zone of its own.
        return if (eventZone == null || getTimeZoneDisplayType(event.oid) == DisplayType.DEVICE) TimeZone.getDefault() else eventZone
    }

    @JvmStatic
    fun getTimeZoneStrategy(event: Event): TimeZoneStrategy {
        val preferred = getPreferredTimeZone(event)
        val eventZone = event.timeZone() ?: preferred
        val now = System.currentTimeMillis()
        // Both offsets are taken at the current instant, so one shift applies to every row. For
        // example, a preferred zone of UTC+2 and an event zone of UTC-5 give (7,200,000 +
        // 18,000,000) / 60,000 = 420.
        val shiftMinutes = (preferred.getOffset(now) - eventZone.getOffset(now)) / 60_000
        // "%+d" always writes the sign that SQLite's modifier expects, e.g. '+420 minutes' or '-60
        // minutes'. A zero shift uses the column as it is.
        val start = if (shiftMinutes == 0) "start_datetime" else "datetime(start_datetime, '${"%+d".format(shiftMinutes)} minutes')"
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = preferred }
        // A missing event start or end date falls back to today in the preferred zone.
        fun dayOf(date: Date?) = day.format(date ?: Date(now))
        // strftime's %w gives '0' for Sunday. The CASE maps it to '7', so days run 1 (Monday) to
        // 7.
        return TimeZoneStrategy(
            dateComparisonExpression = "strftime('%Y %m %d ', $start) || " +
                "(CASE strftime('%w', $start) WHEN '0' THEN '7' ELSE strftime('%w', $start) END)",
            beforeEventExpression = "date($start) < '${dayOf(event.startDatetime)}'",
            afterEventExpression = "date($start) > '${dayOf(event.endDatetime)}'"
        )
    }
}
