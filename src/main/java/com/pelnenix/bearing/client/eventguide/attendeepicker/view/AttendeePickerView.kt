package com.pelnenix.bearing.client.eventguide.attendeepicker.view

import android.os.IBinder
import android.view.View
import com.pelnenix.bearing.client.model.Attendee

/**
 * The picker screen as its view model drives it: chips of the chosen attendees and the search.
 */
interface AttendeePickerView {
    /** The window the keyboard is hidden from. */
    val windowToken: IBinder?

    fun addAttendeeToView(attendee: Attendee, isRemovable: Boolean)

    /**
     * The chip view to take away; it may be null.
     */
    fun removeAttendeeFromView(view: View?)

    fun clearSearchView()

    fun reloadList()

    fun disableSearchView()
}
