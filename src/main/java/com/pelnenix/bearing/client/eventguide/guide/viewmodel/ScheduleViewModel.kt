/*
 * Turns one schedule cursor row into a dated list item. It parses the start and end times in the
 * selected event's time zone, formats them for display, decides whether to show the location, and
 * looks up a linked session or schedule item. A click opens the session detail if a session was
 * found, otherwise the appointment detail, otherwise nothing. Instances sort by start time, then
 * by name, and use the row oid as their identity for ItemsRandomizer.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.database.Cursor
import android.net.Uri
import android.view.View

import com.pelnenix.bearing.client.eventguide.guide.util.ItemsRandomizer
import com.pelnenix.bearing.client.eventguide.myschedule.AppointmentDetailIntentBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.util.CCLogger
import com.pelnenix.util.date.DateUtility
import com.pelnenix.util.getStringOrEmpty

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ScheduleViewModel(
    cursor: Cursor,
    showDayOfWeek: Boolean = true,
    showBottomPadding: Boolean = true,
    locationDisplayMode: LocationDisplayMode = LocationDisplayMode.ALWAYS
) : DatedViewModel(), ItemsRandomizer.Identifiable, Comparable<ScheduleViewModel> {
    lateinit var startTime: String
        private set
    lateinit var endTime: String
        private set
    private lateinit var oid: String
    private lateinit var startDatetime: Date
    private lateinit var endDatetime: Date
    private lateinit var locationOid: String

    var session: Session? = null
        private set
    private var scheduleItem: ScheduleItem? = null

    /**
     * Chooses when the location line is shown; in every mode an empty location name hides it.
     */
    enum class LocationDisplayMode {
        // Display location if it exists
        ALWAYS,
        // Display location if it exists and map id isn't set
        SHOW_IF_NO_MAP,
        // Don't display location
        NONE
    }

    init {
        super.setShowDayOfWeek(showDayOfWeek)
        super.setShowBottomPadding(showBottomPadding)
        val rawStartDateTime = cursor.getStringOrEmpty("start_datetime")
        val rawEndDateTime = cursor.getStringOrEmpty("end_datetime")
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        // Without an event time zone, the formatter keeps the device's default zone and the
        // problem is only logged.
        Event.getSelectedEventTimeZone()?.let {
            dateFormat.timeZone = it
        } ?: CCLogger.error("ScheduleViewModel", "init", "no timezone set for event ${Event.getSelectedEventOid()}", Exception("Event ${Event.getSelectedEventOid()} has no timezone available"))
        // Both strings must match the pattern above, milliseconds included, or parse throws.
        startDatetime = dateFormat.parse(rawStartDateTime)!!
        endDatetime = dateFormat.parse(rawEndDateTime)!!
        startTime = DateUtility.formatDate(startDatetime, timeFormat)
        timeInfo1 = startTime
        endTime = DateUtility.formatDate(endDatetime, timeFormat)
        timeInfo2 = endTime
        // The day of week uses the preferred display zone, which can differ from the event zone
        // used for parsing.
        dayOfWeek = DateUtility.formatDayOfWeekForDate(startDatetime, TimeZoneDisplay.getPreferredTimeZone(Event.getSelectedEvent()))
        oid = cursor.getStringOrEmpty("oid")
        name = cursor.getStringOrEmpty("name")
        locationName = cursor.getStringOrEmpty("location_name")
        locationOid = cursor.getStringOrEmpty("location_oid")
        showLocation = when {
            locationName.isNotEmpty() -> when (locationDisplayMode) {
                LocationDisplayMode.ALWAYS -> true
                // In SHOW_IF_NO_MAP, a location that has an oid is hidden and bottom padding is
                // turned off, overriding the constructor flag. Without an oid, both the location
                // and the padding are turned on.
                LocationDisplayMode.SHOW_IF_NO_MAP -> locationOid.isEmpty().also {
                    super.setShowBottomPadding(it)
                }
                LocationDisplayMode.NONE -> false
            }
            else -> false
        }

        val activityOid = cursor.getStringOrEmpty("activity_oid")

        // Each lookup runs synchronously during construction; an empty oid skips the lookup and
        // leaves the field null.
        if (activityOid.isNotEmpty()) {
            session = SyncObject.findFirstByCriteria(Session::class.java, "oid = ?", activityOid)
        }

        val appointmentOid = cursor.getStringOrEmpty("schedule_item_oid")
        if (appointmentOid.isNotEmpty()) {
            scheduleItem = SyncObject.findFirstByCriteria(ScheduleItem::class.java, "oid = ?", appointmentOid)
        }
    }

    override val id: String get() = oid

    override fun navigateToDetailPage(view: View) {
        // A session takes precedence over a schedule item when the row links both.
        val intent = when {
            session != null -> {
                val sessionDetailNxUrl = Uri.parse("nx://detail")
                    .buildUpon()
                    .appendQueryParameter("tableName", "activities")
                    .appendQueryParameter("oid", session?.oid)
                    .toString()
                IntentBuilder()
                    .buildBaseActivityIntentFromNxUrl(view.context, sessionDetailNxUrl)
            }

            scheduleItem != null -> {
                scheduleItem?.let {
                    AppointmentDetailIntentBuilder(Event.getSelectedEvent(), it.oid, it.name, it.appointmentType).build(view.context)
                }
            }

            else -> null
        }

        // With neither link, intent is null and the click does nothing.
        intent?.run { view.context.startActivity(this) }
    }

    override fun compareTo(other: ScheduleViewModel): Int {
        // Equal start times fall back to name order, so two items at the same time named B and A
        // sort as A, then B.
        if (startDatetime == other.startDatetime) return name.compareTo(other.name)
        return startDatetime.compareTo(other.startDatetime)
    }
}
