/*
 * Checks that ScheduleDateSpinnerViewModel.setupCursorWithEventRange turns a spinner cursor into
 * its first text row, then one row per day of the event, then its last text row, with ids
 * renumbered from 0 and the given day row dropped. The event runs from 08:00 on 2 May to 18:00 on
 * 3 May in Tokyo, which gives two days in the event's own zone. A stored time_zone_display setting
 * of "device" then makes the days follow the device zone instead. The default zone is forced to
 * UTC for the run and restored afterwards.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Language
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
class ScheduleDateSpinnerViewModelTest {
    /**
     * The zone in force before the test, saved so restoreZone can put it back; TimeZone.setDefault
     * changes the whole JVM and would otherwise carry over into later tests.
     */
    private val deviceZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(deviceZone)

    /**
     * Writes a day the way the expected rows spell it: year, month, day and Joda's day-of-week
     * number (Monday is 1), in the app's default locale, so "2024-05-02", a Thursday, gives "2024
     * 05 02 4".
     */
    private fun key(day: String) = LocalDate(day).toString("YYYY MM dd e", Language.getDefaultLocale())

    /**
     * Reads every row as an (_id, display_text) pair and closes the cursor; the !! makes a null
     * result fail at once.
     */
    private fun rows(cursor: Cursor?) = cursor!!.use { c ->
        generateSequence { if (c.moveToNext()) c.getInt(0) to c.getString(1) else null }.toList()
    }

    @Test
    fun offersOneRowPerEventDayInThePreferredZoneKeepingBeforeAndAfter() {
        // UTC makes the device's days differ from Tokyo's, so the two assertions can tell the
        // zones apart.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val event = Event.fromJSON(JSONObject().put("oid", "ev1").put("time_zone", "Asia/Tokyo").put("is_downloaded", true)
            .put("start_datetime", "2024-05-02T08:00:00").put("end_datetime", "2024-05-03T18:00:00")).apply { save() }
        Event.setSelectedEvent(event)
        // Builds a fresh input for each call, since the input is used twice; its ids 7 to 9 show
        // that the output numbers its own rows.
        fun given() = MatrixCursor(arrayOf("_id", "display_text")).apply {
            addRow(arrayOf(7, "Before the event")); addRow(arrayOf(8, key("2024-05-02"))); addRow(arrayOf(9, "After the event"))
        }

        // With no setting, the event's zone gives two days, 2 and 3 May, so the ids run from 0 to
        // 3.
        assertEquals(listOf(0 to "Before the event", 1 to key("2024-05-02"), 2 to key("2024-05-03"), 3 to "After the event"),
            rows(ScheduleDateSpinnerViewModel.setupCursorWithEventRange(given(), event)))

        // In the device zone the end, 18:00 in Tokyo, is 09:00 UTC on 3 May, so the range grows to
        // three days, 1 to 3 May.
        StorageManager.getInstance().writableDatabase!!
            .insert("settings", null, ContentValues().apply { put("name", "time_zone_display"); put("value", "device") })

        // 08:00 in Tokyo is 23:00 the day before in UTC, so the device's days start a day earlier
        assertEquals(listOf(0 to "Before the event", 1 to key("2024-05-01"), 2 to key("2024-05-02"), 3 to key("2024-05-03"), 4 to "After the event"),
            rows(ScheduleDateSpinnerViewModel.setupCursorWithEventRange(given(), event)))
    }
}
