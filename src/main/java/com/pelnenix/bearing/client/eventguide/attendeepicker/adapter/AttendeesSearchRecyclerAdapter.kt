/*
 * Shows the attendees a search cursor holds as name and detail rows, and hands the tapped one to
 * the picker's view model to add it to the picked ones. The caller owns the cursor: swapCursor
 * replaces it and refreshes the list, and it never closes either cursor. Each bind moves the
 * shared cursor to the row's position and builds an Attendee from it, so rows are read only while
 * binding.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.adapter

import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject

/**
 * The attendees found for the search; tapping one adds it to the picked ones.
 */
class AttendeesSearchRecyclerAdapter(private var cursor: Cursor?, private val viewModel: AttendeePickerViewModel) :
    RecyclerView.Adapter<AttendeesSearchRecyclerAdapter.Holder>() {

    /** The term the list was searched with. */
    var searchTerm = ""

    /**
     * Looks up the two text views once per holder, so binds that reuse the holder need no further
     * lookups.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.attendee_name)
        val details: TextView = view.findViewById(R.id.attendee_details)
    }

    /**
     * The identity check skips a full refresh when the same cursor is passed in again. The old
     * cursor is only dropped, never closed.
     */
    fun swapCursor(newCursor: Cursor?) {
        if (newCursor === cursor) return
        cursor = newCursor
        notifyDataSetChanged()
    }

    /**
     * Counts zero for a missing or closed cursor, so the list shows empty instead of reading a
     * dead cursor.
     */
    override fun getItemCount(): Int = cursor?.takeUnless { it.isClosed }?.count ?: 0

    /**
     * Null when the cursor is missing or can't move to the position. Otherwise it reads the row
     * the cursor was just moved to.
     */
    private fun attendeeAt(position: Int): Attendee? =
        cursor?.takeIf { it.moveToPosition(position) }?.let { SyncObject.fromCursor(Attendee::class.java, it) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_attendee_search, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // A row that can't be read leaves the holder as it was.
        val attendee = attendeeAt(position) ?: return
        holder.name.text = attendee.getOrderedDisplayName(Attendee.AttendeeDisplayOrder.fnln)
        // Joins title and company with ", " and skips empty parts. Title "CTO" with no company
        // gives "CTO"; both empty gives "".
        holder.details.text = listOf(attendee.getAsString("title"), attendee.getAsString("company"))
            .filterNot { it.isNullOrEmpty() }.joinToString(", ")
        // The listener captures the Attendee built for this bind, so a tap adds that row's
        // attendee even if the cursor has moved since.
        holder.itemView.setOnClickListener { viewModel.addAttendee(attendee) }
    }
}
