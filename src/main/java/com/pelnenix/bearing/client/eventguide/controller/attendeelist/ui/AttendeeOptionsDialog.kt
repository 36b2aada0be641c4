/*
 * Builds a dialog with one switch showing whether the user appears on the selected event's
 * attendee list. Each flip sends a visibility request for that event, with a callback holding the
 * dialog and this fragment.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui

import android.app.Dialog
import android.os.Bundle
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User

/**
 * Lets the user show or hide themselves on the selected event's attendee list.
 */
class AttendeeOptionsDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val eventOid = Event.getSelectedEventOid().orEmpty()
        // Passing no parent is needed because the dialog will hold the view, not a layout of this
        // fragment.
        val view = layoutInflater.inflate(R.layout.dialog_attendee_options, null)
        val dialog = AlertDialog.Builder(requireContext()).setView(view).create()
        view.findViewById<CompoundButton>(R.id.attendee_options_show_on_list).apply {
            // Set before the listener is attached, so showing the current state sends no request.
            isChecked = User.getInstance().isVisibleOnAttendeeList(eventOid)
            // Each change makes a new request, run in the fragment's lifecycleScope so its work is
            // cancelled once the fragment is destroyed.
            setOnCheckedChangeListener { _, show ->
                AttendeeVisibilityRequest(eventOid, AttendeeOptionsDialogCallback(dialog, this@AttendeeOptionsDialog))
                    .toggleShowOnAttendeeList(show, lifecycleScope)
            }
        }
        return dialog
    }
}
