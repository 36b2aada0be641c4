package com.pelnenix.bearing.databinding

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.pelnenix.bearing.R

/**
 * Binding of attendee_picker_layout (no variables): its search field and the field of picked
 * attendees' chips.
 */
class AttendeePickerLayoutBinding(root: View) : HandBinding(root, intArrayOf()) {
    /**
     * Public because bind() has nothing to set here; whoever holds the binding fills these views.
     */
    val searchField: EditText = root.findViewById(R.id.search_field)
    val searchIcon: View = root.findViewById(R.id.search_icon)
    val searchText: TextView = root.findViewById(R.id.search_text)
    val attendeesField: ViewGroup = root.findViewById(R.id.attendees_field)

    /**
     * No variables, so nothing ever needs re-binding.
     */
    override fun bind(dirty: Long) {
    }
}
