package com.pelnenix.bearing.client.model

import com.pelnenix.util.date.DateUtility
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The two date forms of the event content: schedule times as the event's local time text
 * ("yyyy-MM-dd HH:mm:ss.SSS", as the schedule lists compare and sort them), and the server's UTC
 * stamps (created_at, updated_at) in [DateUtility.ZULU_DATE_FORMATTER]'s form.
 */
object SyncDateHelper {
    const val LOCAL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS"

    /**
     * A new SimpleDateFormat on each call, because one instance is not safe across threads.
     * Locale.US keeps the digits ASCII.
     */
    private fun localFormat(timeZone: TimeZone?) = SimpleDateFormat(LOCAL_DATE_FORMAT, Locale.US).apply {
        timeZone?.let { this.timeZone = it }
    }

    /**
     * Parses a local schedule time in [timeZone] (the device's when null).
     */
    @JvmStatic
    fun getDate(dateTime: String, timeZone: TimeZone?): Date = localFormat(timeZone).parse(dateTime)!!

    /**
     * A Date at 07:00 UTC with a UTC+2 zone formats with "09:00:00.000".
     */
    @JvmStatic
    fun getString(date: Date, timeZone: TimeZone?): String = localFormat(timeZone).format(date)

    /**
     * The shared formatter is used under its own lock, so concurrent calls cannot interleave.
     */
    @JvmStatic
    fun toZulu(date: Date): String =
        synchronized(DateUtility.ZULU_DATE_FORMATTER) { DateUtility.ZULU_DATE_FORMATTER.format(date) }

    @JvmStatic
    fun fromZulu(text: String?): Date? = text?.let { DateUtility.stringToDate(it) }
}
