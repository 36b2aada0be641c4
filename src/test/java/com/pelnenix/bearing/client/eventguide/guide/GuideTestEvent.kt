package com.pelnenix.bearing.client.eventguide.guide

import android.content.ContentValues
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.db.StorageManager
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A downloaded event "ev1" as the guide's tests select it, and the rows put in its database; times
 * are given in hours from now.
 */
object GuideTestEvent {
    /**
     * A fixed zone, so stored times agree with the event's time_zone whatever the host's zone is.
     */
    private val zone: TimeZone = TimeZone.getTimeZone("Europe/Amsterdam")

    /**
     * Fractional hours are allowed. For example, 1.5 hours is 5,400,000 ms from now.
     */
    private fun format(pattern: String, hours: Double): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = zone }.format(Date(System.currentTimeMillis() + (hours * 3_600_000).toLong()))

    /** The stored form of a session's or item's time. */
    fun at(hours: Double): String = format("yyyy-MM-dd HH:mm:ss.SSS", hours)

    /**
     * Start and end are in hours from now. The event is marked downloaded, saved and selected, so
     * screens opened next treat it as current.
     */
    fun select(startHours: Double, endHours: Double, vararg features: String): Event =
        Event.fromJSON(
            JSONObject().put("oid", "ev1").put("name", "Harbour Summit").put("time_zone", zone.id)
                .put("start_datetime", format("yyyy-MM-dd'T'HH:mm:ss", startHours))
                .put("end_datetime", format("yyyy-MM-dd'T'HH:mm:ss", endHours))
                .put("features", JSONArray(features.toList()))
        ).apply {
            setDownloaded(true)
            save()
            Event.setSelectedEvent(this)
        }

    /**
     * Always writes to ev1's database. Every value is stored as its string form, for example 1 as
     * "1" and JSON as its text, and null stays null.
     */
    fun insert(table: String, vararg values: Pair<String, Any?>) {
        StorageManager.getInstance().getEventDatabase("ev1").insert(table, null, ContentValues().apply {
            values.forEach { (key, value) -> put(key, value?.toString()) }
        })
    }
}
