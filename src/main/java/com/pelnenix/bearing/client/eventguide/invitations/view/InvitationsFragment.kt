/*
 * Loads the signed-in user's invitations from the local database off the main thread and shows
 * them in a RecyclerView. In onStart, a content observer is registered on the selected event's URI
 * and a load runs. Any change under that URI reloads the list, until onStop unregisters the
 * observer. Each load replaces the whole adapter list, records isPageEmpty and broadcasts it. Rows
 * format times in the event's time zone and open the appointment's detail.
 */
package com.pelnenix.bearing.client.eventguide.invitations.view

import android.content.Intent
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation
import com.pelnenix.bearing.client.eventguide.myschedule.AppointmentDetailIntentBuilder
import com.pelnenix.bearing.client.global.controller.RecyclerFragment
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.db.AppContentProvider
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.date.DateUtility
import com.pelnenix.view.EmptyListViewHolder
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The appointments the signed-in user is invited to (newest request first in each state), with who
 * asked and the user's answer; a row opens the appointment. Whether the list is empty is told by
 * the local broadcast "com.pelnenix.empty_state_action".
 */
open class InvitationsFragment : RecyclerFragment() {

    /** Whether the last load found no invitations (true until loaded). */
    var isPageEmpty = true
        /**
         * Written only by load.
         */
        private set

    /** The empty state: its words, and no action unless a subclass gives one. */
    protected var emptyState: EmptyListViewHolder? = null

    private val adapter = Adapter()
    /**
     * The handler runs on the main looper, so onChange and the load it starts run on the main
     * thread.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = load()
    }

    override fun getContentId() = R.layout.invitations_recyclerview_layout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        recyclerView.adapter = adapter
        emptyState = EmptyListViewHolder(view).apply { setDescriptionText(getString(R.string.invitations_empty)) }
        return view
    }

    override fun onStart() {
        super.onStart()
        Event.getSelectedEvent()?.let {
            // Observes descendants too, so a change anywhere under the event's URI reloads the
            // list. With no selected event nothing is observed, but load still runs once.
            requireContext().contentResolver.registerContentObserver(AppContentProvider.getEventUri(it), true, observer)
        }
        load()
    }

    override fun onStop() {
        requireContext().contentResolver.unregisterContentObserver(observer)
        super.onStop()
    }

    private fun load() {
        // Tied to the view's lifecycle, so a load still running when the view is destroyed is
        // cancelled.
        viewLifecycleOwner.lifecycleScope.launch {
            val appointments = withContext(Dispatchers.IO) {
                // Keeps the user's own invitee rows that are not organizer rows. With no writable
                // database the result is null and becomes an empty list, which is then reported as
                // empty.
                StorageManager.getInstance().writableDatabase?.run {
                    getSQLiteQueryBuilder().apply { setTables(TABLES) }
                        .query(Invitation.projection.values.toTypedArray(), "invitee.ident = ? AND invitee.is_organizer = 0",
                            arrayOf(User.getInstance().ident.orEmpty()), null, null, ORDER)
                        .use { Invitation.appointmentsFromCursor(it) }
                }.orEmpty()
            }
            // The list is replaced as a whole, so the entire adapter is told to redraw.
            adapter.appointments = appointments
            adapter.notifyDataSetChanged()
            isPageEmpty = appointments.isEmpty()
            // The broadcast goes out after every load, with the extra true when no invitation was
            // found.
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(
                Intent("com.pelnenix.empty_state_action").putExtra("com.pelnenix.empty_state_visible", isPageEmpty)
            )
        }
    }

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        var appointments: List<Appointment> = emptyList()

        override fun getItemCount() = appointments.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_invitation, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val appointment = appointments[position]
            val zone = Event.getSelectedEventTimeZone()
            holder.name.text = appointment.name
            // Start and end are joined with " - ", and a missing one is left out. For example, a
            // start alone gives a single "EEE, MMM d h:mm a" timestamp.
            holder.time.text = listOfNotNull(appointment.startDateTime, appointment.endDateTime)
                .joinToString(" - ") { DateUtility.formattedTimestamp("EEE, MMM d h:mm a", it, zone) }
            // Requester names are joined with ", ", and a null name adds an empty entry.
            holder.requesters.text = appointment.requesters.joinToString(", ") { it.name.orEmpty() }
            holder.state.text = appointment.state?.value()
            // The listener is set again on every bind, so a recycled row opens its current
            // appointment.
            holder.itemView.setOnClickListener { view ->
                startActivity(AppointmentDetailIntentBuilder(Event.getSelectedEvent(), appointment.oid, appointment.name.orEmpty(), appointment.appointmentType).build(view.context))
            }
        }
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.invitation_name)
        val time: TextView = view.findViewById(R.id.invitation_time)
        val requesters: TextView = view.findViewById(R.id.invitation_requesters)
        val state: TextView = view.findViewById(R.id.invitation_state)
    }

    companion object {
        /** The user's invitations, their items and the organizer (requester) of each. */
        private const val TABLES = "schedule_item_invitees invitee " +
            "JOIN schedule_items ON schedule_items.oid = invitee.schedule_item_oid " +
            "LEFT JOIN schedule_item_invitees organizer ON organizer.schedule_item_oid = schedule_items.oid AND organizer.is_organizer = 1 " +
            "LEFT JOIN attendees requester_info ON requester_info.ident = organizer.ident"
        /**
         * Newest invitation first, with the item oid breaking ties between rows created at the
         * same time.
         */
        private const val ORDER = "invitee.created_at DESC, schedule_items.oid"
    }
}
