/*
 * Reacts to the stages of an attendee visibility request started from an AttendeeOptionsDialog: it
 * shows the dialog's progress bar when the request starts, and dismisses the dialog when the
 * request ends, first showing a long connection-failure toast if it failed.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui

import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest

internal class AttendeeOptionsDialogCallback(
        private val dialog: AlertDialog?,
        private val owner: AttendeeOptionsDialog) : AttendeeVisibilityRequest.IAttendeeVisibilityCallback {

    override fun onRequestStart() {
        // The dialog may be null, and then no progress bar is shown.
        val progress = dialog?.findViewById<View>(R.id.dialog_progress_bar)
        progress?.visibility = View.VISIBLE
    }

    override fun onRequestSucceeded() {
        owner.dismissAllowingStateLoss()
    }

    override fun onRequestFailed() {
        val context = ApplicationDelegate.getContext()
        Toast.makeText(context, R.string.universal_fail_to_connect_try_again, Toast.LENGTH_LONG).show()
        owner.dismissAllowingStateLoss()
    }
}
