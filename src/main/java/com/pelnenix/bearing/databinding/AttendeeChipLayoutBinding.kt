/*
 * Shows one picked attendee as a chip: the name in first-name-then-last-name order, and a remove
 * control that appears only when isRemovable is true. Each setter stores its value through
 * HandBinding.setVariable, which marks every field dirty and requests a rebind, so bind redraws
 * everything from the three stored variables and ignores dirty.
 */
package com.pelnenix.bearing.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import com.pelnenix.bearing.BR
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.model.Attendee

/**
 * Binding of attendee_chip_layout (variables attendee, isRemovable, viewModel): the attendee's name
 * and, when removable, the button that takes the chip out through the view model.
 */
class AttendeeChipLayoutBinding(root: View) : HandBinding(root, intArrayOf(BR.attendee, BR.isRemovable, BR.viewModel)) {
    private val name: TextView = root.findViewById(R.id.attendee_chip_name)
    private val remove: View = root.findViewById(R.id.attendee_chip_remove)

    var attendee: Attendee?
        get() = this[BR.attendee] as Attendee?
        set(value) { setVariable(BR.attendee, value) }

    var viewModel: AttendeePickerViewModel?
        get() = this[BR.viewModel] as AttendeePickerViewModel?
        set(value) { setVariable(BR.viewModel, value) }

    fun setIsRemovable(isRemovable: Boolean) {
        setVariable(BR.isRemovable, isRemovable)
    }

    override fun bind(dirty: Long) {
        name.text = attendee?.getOrderedDisplayName(Attendee.AttendeeDisplayOrder.fnln)
        // The flag is compared with true so that null also hides the button, whether it was never
        // set or setIsRemovable was never called.
        remove.visibility = if (this[BR.isRemovable] == true) View.VISIBLE else View.GONE
        // The listener reads viewModel and attendee at click time, not at bind time, so it uses
        // the current values; with no view model the click does nothing.
        remove.setOnClickListener { viewModel?.removeAttendee(root, attendee) }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): AttendeeChipLayoutBinding =
            DataBindingUtil.inflate(inflater, R.layout.attendee_chip_layout, parent, attachToParent)
    }
}
