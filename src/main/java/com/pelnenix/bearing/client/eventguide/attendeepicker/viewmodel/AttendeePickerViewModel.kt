/*
 * Holds the attendee picker's state: a fixed array of attendees and a growing list the user
 * selects, which together may not exceed MAX_INVITEES. A view is attached and detached around its
 * lifecycle, and each change updates the list first and then calls the view only if one is
 * attached. After recreation, restoreData must run before restoreViews so that the restored
 * selection is the one drawn.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerView
import com.pelnenix.bearing.client.model.Attendee

@Keep
class AttendeePickerViewModel(
        var immutableAttendees: Array<Attendee>
) : ViewModel() {
    var selectedAttendees = arrayListOf<Attendee>()
    var view: AttendeePickerView? = null

    /**
     * Redraws every chip for a recreated view, fixed attendees with false and selected ones with
     * true, the same flag addAttendee passes; it does nothing while no view is attached.
     */
    fun restoreViews() {
        view?.let {
            immutableAttendees.forEach { attendee ->
                it.addAttendeeToView(attendee, false)
            }
            selectedAttendees.forEach { attendee ->
                it.addAttendeeToView(attendee, true)
            }
        }
    }

    fun addAttendee(attendee: Attendee) {
        if (allowMoreInvitees()) {
            selectedAttendees.add(attendee)

            view?.addAttendeeToView(attendee, true)
            view?.clearSearchView()

            // The limit is checked again after adding, so the add that fills the last slot warns
            // and disables search at once; with 3 fixed and 5 selected, one more add makes 9 and
            // triggers it.
            if (!allowMoreInvitees()) {
                attendeeLimitReached()
            }
        } else {
            attendeeLimitReached()
        }
    }

    private fun attendeeLimitReached() {
        val inputMethodManager =
                ApplicationDelegate.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)

        Toast.makeText(
                ApplicationDelegate.getContext(),
                R.string.attendee_picker_max_recipients_message,
                Toast.LENGTH_LONG
        ).show()

        view?.disableSearchView()
    }

    fun removeAttendee(chip: View?, attendee: Attendee?) {
        // A null attendee, or one not in the list, leaves the selection unchanged, but the chip is
        // still removed and the list reloaded.
        selectedAttendees.remove(attendee)
        view?.removeAttendeeFromView(chip)
        view?.reloadList()
    }

    fun onAttachView(view: AttendeePickerView?) {
        this.view = view
    }

    fun onDetachView() {
        view = null
    }

    fun restoreData(savedInstanceState: Bundle?) {
        // Replaces the selection with the saved list, or with an empty one when there is no saved
        // state or no entry under the key.
        selectedAttendees = savedInstanceState?.getParcelableArrayList(SELECTED_ATTENDEES) ?: arrayListOf()
    }

    fun getAttendeeMessagingIds() = selectedAttendees.map { it.messagingId }

    /**
     * Idents of fixed and selected attendees go into one set, so an ident in both appears once.
     */
    fun getAttendeesIdent() = (immutableAttendees + selectedAttendees).map { it.ident }.toMutableSet()

    /**
     * True while the combined count is below 9; 2 fixed plus 6 selected gives 8, which allows one
     * more.
     */
    private fun allowMoreInvitees() =
            (immutableAttendees.size + selectedAttendees.size).let { it < MAX_INVITEES }

    enum class Type { APPOINTMENT, MESSAGE }

    companion object {
        const val TYPE = "type"
        const val SELECTED_ATTENDEES = "selectedAttendees"
        const val IMMUTABLE_ATTENDEES = "immutableAttendees"
        const val MAX_INVITEES = 9
    }
}
