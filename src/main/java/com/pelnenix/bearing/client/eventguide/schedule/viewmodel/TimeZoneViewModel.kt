package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import androidx.lifecycle.ViewModel
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import java.util.Date
import java.util.TimeZone

/**
 * A view model for an [Event]'s screens that show times in the zone the event prefers
 * ([TimeZoneDisplay.getPreferredTimeZone]).
 */
open class TimeZoneViewModel(val event: Event) : ViewModel() {

  val preferredTimeZone: TimeZone
    get() = TimeZoneDisplay.getPreferredTimeZone(event)

  /** The preferred zone's name, e.g. "Pacific Standard Time", at the event's start. */
  open fun getTimeZoneHeaderText(): String? =
    preferredTimeZone.let { it.getDisplayName(it.inDaylightTime(event.startDatetime ?: Date()), TimeZone.LONG) }
}
