package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import androidx.lifecycle.ViewModel
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import java.util.Date
import java.util.TimeZone

/**
 * A view model for an [Event]'s screens that show times in the zone the event prefers
 * ([TimeZoneDisplay.getPreferredTimeZone]), around a selected date.
 */
open class TimeZoneViewModel(val event: Event) : ViewModel() {

  /**
   * Held in memory only. It lives as long as the view model and is not saved state.
   */
  private var selectedDate: Date? = null

  /**
   * Read on every access, so a changed preference shows on the next call.
   */
  val preferredTimeZone: TimeZone
    get() = TimeZoneDisplay.getPreferredTimeZone(event)

  /** The date the screen shows (null: none picked). */
  open fun getSelectedDate(): Date? = selectedDate

  /**
   * Open, so subclasses can react to a new date. Callers should go through the getter and setter.
   */
  open fun setSelectedDate(date: Date?) {
    selectedDate = date
  }

  /**
   * The preferred zone's name, e.g. "Pacific Standard Time", at the selected date (else the
   * event's start), so daylight saving time is named when it applies.
   */
  open fun getTimeZoneHeaderText(): String? =
    preferredTimeZone.let { it.getDisplayName(it.inDaylightTime(getSelectedDate() ?: event.startDatetime ?: Date()), TimeZone.LONG) }
}
