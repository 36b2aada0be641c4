/*
 * Reuses the invitations list with its own layout and adds a floating button that starts an
 * appointment request. The button's first visibility is set when the view is created. After that
 * it follows broadcasts about the empty state. A receiver is registered with the activity's
 * LocalBroadcastManager in onStart and unregistered in onStop, so updates arrive only while the
 * fragment is started.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentRequirements
import com.pelnenix.bearing.client.eventguide.invitations.view.InvitationsFragment
import com.pelnenix.view.StyledFloatingActionButton

/**
 * Shows appointments, with a floating button to request a new one.
 */
class AppointmentsFragment : InvitationsFragment() {

    /**
     * Null until onCreateView finds the button in the inflated layout, and every show or hide call
     * is skipped while it is null.
     */
    private var fab: StyledFloatingActionButton? = null
    /**
     * Created in onStart when absent and dropped in onStop, so each start registers a fresh
     * receiver and none stays registered after stopping.
     */
    private var receiver: BroadcastReceiver? = null

    override fun getContentId() = R.layout.appointments_recyclerview_layout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        fab = view?.findViewById(R.id.list_floating_action_button)
        fab?.setOnClickListener {
            AppointmentRequirements.handleAppointmentCreationRequest("nx://invitations")
        }
        // With no appointments the button is hidden and the empty state offers the same request.
        emptyState?.setActionButtonText(getString(R.string.appointments_request))
        emptyState?.setActionButtonOnClickListener { AppointmentRequirements.handleAppointmentCreationRequest("nx://invitations") }
        // At creation the button is shown only when the page has content and the user is signed
        // in; otherwise it is left as the layout defines it.
        if (!isPageEmpty && AuthenticationHelper.isAuthenticated()) {
            fab?.show()
        }

        return view
    }

    override fun onStart() {
        super.onStart()

        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Show the button only if we have content.
                    val emptyStateVisible = intent.getBooleanExtra(
                        "com.pelnenix.empty_state_visible",
                        true
                    )
                    // A broadcast without the extra counts as empty, so it hides the button.
                    showFloatingActionButton(!emptyStateVisible)
                }
            }
        }
        // Copied into locals because both are mutable properties, and a smart cast to non-null
        // needs a stable value.
        val activity = activity
        val receiver = this.receiver
        if (activity != null && receiver != null) {
            val filter = IntentFilter()
            filter.addAction("com.pelnenix.empty_state_action")
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter)
        }
    }

    override fun onStop() {
        val activity = activity
        val receiver = this.receiver
        if (activity != null && receiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver)
        }
        this.receiver = null

        super.onStop()
    }

    /**
     * Handles setting the visibility of the floating action button.
     *
     * @param show whether to show the floating action button.
     */
    private fun showFloatingActionButton(show: Boolean) {
        if (show) {
            fab?.show()
        } else {
            fab?.hide()
        }
    }
}
