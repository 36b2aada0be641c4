/*
 * Builds AttendeePickerViewModel with the given fixed attendee array by reflectively calling its
 * constructor whose parameter type is the array's own class; a request for any class that
 * AttendeePickerViewModel cannot be assigned to throws IllegalArgumentException.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelnenix.bearing.client.model.Attendee

class AttendeePickerViewModelFactory(
        private val immutableAttendees: Array<Attendee>
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T =
            if (modelClass.isAssignableFrom(AttendeePickerViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                modelClass.getConstructor(immutableAttendees.javaClass).newInstance(immutableAttendees)
            } else {
                throw IllegalArgumentException("Expected different model class from ${modelClass.simpleName}")
            }
}
