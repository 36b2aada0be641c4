package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.db.EventContentProvider

/**
 * The schedule's date spinner for [event]: the days of list "schedule-dates", reloaded when the
 * list [observedList] changes.
 */
class ScheduleDatesViewModel(event: Event, observedList: String) : ScheduleDateSpinnerViewModel(
  event,
  EventContentProvider.buildListUri(event, "schedule-dates").build(),
  EventContentProvider.buildListUri(event, observedList).build()
) {
  /**
   * Needed because the view model takes constructor arguments. create ignores modelClass, so only
   * ScheduleDatesViewModel may be requested.
   */
  class Factory(private val event: Event, private val observedList: String) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ScheduleDatesViewModel(event, observedList) as T
  }
}
