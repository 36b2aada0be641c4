/*
 * Checks that the schedule groups sessions into days by the event's own time zone, unless a
 * setting asks for the device's zone. The device default is set to UTC and an event in Asia/Tokyo
 * is saved. Three activity rows go straight into the database. The SQL fragments that
 * TimeZoneDisplay's strategy supplies are then run against the activities table. restoreZone puts
 * the original default back after each test so the UTC change cannot affect other tests.
 */
package com.pelnenix.bearing.client.model

import android.content.ContentValues
import com.pelnenix.bearing.client.util.db.StorageManager
import org.joda.time.LocalDate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class TimeZoneDisplayTest {
    /**
     * Read when the test instance is built, before any test changes the default, so restoreZone
     * can put the original zone back.
     */
    private val deviceZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(deviceZone)

    /**
     * Runs a raw query on the writable database and returns the first column of every row as
     * strings, in query order, closing the cursor afterwards.
     */
    private fun column(sql: String) = StorageManager.getInstance().writableDatabase!!.rawQuery(sql, null)
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /** The sessions' day keys, and the sessions before and after the event's days. */
    private fun days(event: Event): List<List<String>> {
        // The strategy is fetched on each call, so the second call in the test sees the settings
        // row inserted between the two calls.
        val strategy = TimeZoneDisplay.getTimeZoneStrategy(event)
        return listOf(
            column("SELECT ${strategy.dateComparisonExpression} FROM activities ORDER BY start_datetime"),
            column("SELECT name FROM activities WHERE ${strategy.beforeEventExpression} ORDER BY start_datetime"),
            column("SELECT name FROM activities WHERE ${strategy.afterEventExpression} ORDER BY start_datetime")
        )
    }

    // the day keys of the schedule's date spinner (ScheduleDateSpinnerViewModel.formatAsDateKey)
    private fun key(day: String) = LocalDate(day).toString("YYYY MM dd e", Language.getDefaultLocale())

    @Test
    fun scheduleDaysFollowTheEventsZoneOrTheDevicesAsTheEventSays() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val event = Event.fromJSON(JSONObject().put("oid", "ev1").put("time_zone", "Asia/Tokyo").put("is_downloaded", true)
            .put("start_datetime", "2024-05-02T09:00:00").put("end_datetime", "2024-05-03T18:00:00")).apply { save() }
        Event.setSelectedEvent(event)
        val db = StorageManager.getInstance().writableDatabase!!
        // The expectations treat these start times as the event's wall-clock times. In the event's
        // zone they group unchanged: Early falls on 1 May, Opening on 2 May and Late on 4 May.
        listOf("Early" to "2024-05-01 20:00:00.000", "Opening" to "2024-05-02 08:00:00.000", "Late" to "2024-05-04 10:00:00.000").forEach { (name, start) ->
            db.insert("activities", null, ContentValues().apply { put("name", name); put("start_datetime", start) })
        }

        assertEquals(TimeZone.getTimeZone("Asia/Tokyo"), TimeZoneDisplay.getPreferredTimeZone(event))
        // The event runs from 2 to 3 May, so only Early lies before it and only Late after it.
        assertEquals(listOf(listOf(key("2024-05-01"), key("2024-05-02"), key("2024-05-04")), listOf("Early"), listOf("Late")), days(event))

        // This one settings row is the only change between the two halves of the test.
        db.insert("settings", null, ContentValues().apply { put("name", "time_zone_display"); put("value", "device") })

        assertEquals(TimeZone.getTimeZone("UTC"), TimeZoneDisplay.getPreferredTimeZone(event))
        // Shown in UTC, Opening's 2 May 08:00 Tokyo time becomes 1 May 23:00, so it joins Early
        // before the event. The event's first day stays 2 May, because 09:00 in Tokyo is 00:00
        // UTC.
        assertEquals(listOf(listOf(key("2024-05-01"), key("2024-05-01"), key("2024-05-04")), listOf("Early", "Opening"), listOf("Late")), days(event))
    }
}
