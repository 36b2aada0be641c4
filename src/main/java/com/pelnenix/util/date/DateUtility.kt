package com.pelnenix.util.date

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object DateUtility {
    /**
     * The server's UTC timestamps, e.g. "2024-05-01T13:45:00Z".
     */
    @JvmField
    val ZULU_DATE_FORMATTER: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        // The 'Z' in the pattern is a literal, so the zone must be set here; without it the text
        // would be read as device-local time.
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Parses a server timestamp; a malformed one gives null.
     */
    @JvmStatic
    fun stringToDate(text: String): Date? = try {
        // SimpleDateFormat keeps parse state in the instance, and this one is shared, so every use
        // must hold its lock.
        synchronized(ZULU_DATE_FORMATTER) { ZULU_DATE_FORMATTER.parse(text) }
    } catch (e: ParseException) {
        null
    }

    /**
     * Seconds from the given date until now, rounded to the nearest second when round is set and
     * truncated otherwise; no date gives 0.
     */
    @JvmStatic
    fun getElapsedTimeInSecondsSinceCreation(creationDate: Date?, round: Boolean): Long {
        creationDate ?: return 0
        val elapsedMillis = System.currentTimeMillis() - creationDate.time
        // E.g. 1,500 ms gives 2 when rounded and 1 when truncated; a future date gives a negative
        // count.
        return if (round) Math.round(elapsedMillis / 1000.0) else elapsedMillis / 1000
    }

    /**
     * Whether the calendar's day is today in the calendar's own time zone.
     */
    @JvmStatic
    fun isToday(calendar: Calendar): Boolean {
        // Now is taken in the calendar's zone so that year and day-of-year are compared in the
        // same zone.
        val now = Calendar.getInstance(calendar.timeZone)
        return now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Whole minutes from second to first, negative when first is earlier.
     */
    @JvmStatic
    fun differenceInMinutes(first: Date, second: Date): Long = (first.time - second.time) / 60_000

    /**
     * Whole minutes between the two dates in either order; 0 when one is missing.
     */
    @JvmStatic
    fun absoluteDifferenceInMinutes(first: Date?, second: Date?): Int {
        if (first == null || second == null) return 0
        return abs(differenceInMinutes(first, second)).toInt()
    }

    /**
     * A new formatter on each call, so no lock is needed; a null zone leaves the device's default.
     */
    @JvmStatic
    fun formattedTimestamp(pattern: String, date: Date, timeZone: TimeZone?): String =
        SimpleDateFormat(pattern, Locale.getDefault()).apply {
            timeZone?.let { this.timeZone = it }
        }.format(date)

    /**
     * A null date gives an empty string; the caller's formatter is used unlocked.
     */
    @JvmStatic
    fun formatDate(date: Date?, format: DateFormat): String = date?.let { format.format(it) } ?: ""

    /**
     * The full weekday name, e.g. "Monday", in the given zone (the device's when none).
     */
    @JvmStatic
    fun formatDayOfWeekForDate(date: Date?, timeZone: TimeZone?): String = date?.let { formattedTimestamp("EEEE", it, timeZone) } ?: ""
}
