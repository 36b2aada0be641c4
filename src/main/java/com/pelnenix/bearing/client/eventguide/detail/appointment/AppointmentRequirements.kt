package com.pelnenix.bearing.client.eventguide.detail.appointment

import android.content.Context
import android.content.Intent
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.myschedule.EditCustomScheduleItemActivity
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel
import com.pelnenix.bearing.client.model.Event

/**
 * What asking for an appointment takes: a signed-in user (else the login page, then back to the
 * screen asked from), then the appointment form for the selected event.
 */
object AppointmentRequirements {

    @JvmStatic
    fun handleAppointmentCreationRequest(returnUrl: String) {
        val context = ApplicationDelegate.getContext()
        // With no selected event the request is dropped without a message.
        val event = Event.getSelectedEvent() ?: return
        if (!AuthenticationHelper.isAuthenticated()) {
            // Not signed in: the login page gets returnUrl so the user comes back to the screen
            // asked from; the form opens only on a later request.
            AuthenticationHelper.redirectToLoginPage(event.oid, null, returnUrl, event.isLoginRequired, context)
            return
        }
        // The context here need not be an activity, so starting one from it takes
        // FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(formIntent(context, event).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The form for a new item of [event]; [suggestedStart] (millis) is the day or time offered. */
    @JvmStatic
    @JvmOverloads
    fun formIntent(context: Context, event: Event, suggestedStart: Long = 0, oid: String? = null): Intent =
        Intent(context, EditCustomScheduleItemActivity::class.java)
            .putExtra(EditCustomScheduleItemViewModel.EVENT, event)
            .putStringArrayListExtra(
                EditCustomScheduleItemViewModel.REMINDER_INTERVALS,
                ArrayList(context.resources.getStringArray(R.array.schedule_reminder_intervals).toList())
            )
            .putExtra(EditCustomScheduleItemViewModel.SUGGESTED_STARTTIME, suggestedStart)
            .putExtra("oid", oid)
}
