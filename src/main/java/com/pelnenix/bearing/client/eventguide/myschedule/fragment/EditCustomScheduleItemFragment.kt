/*
 * Hosts the custom schedule item form and reacts to local broadcasts while it is started. It opens
 * the attendee picker with the broadcast's extras, shows a dialog when the user is blocked, and
 * finishes the activity once the schedule is updated. The picker's result comes back through
 * onActivityResult and is written into the view model's selectedAttendees, which the data-bound
 * layout reads. The receiver is registered in onStart and removed in onStop, so broadcasts sent
 * while the screen is stopped are not handled.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.databinding.FragmentEditCustomScheduleItemBinding

/**
 * The schedule item form: binds [EditCustomScheduleItemViewModel] (its saved state starts from
 * this fragment's arguments), opens the attendee picker when the model asks for invitees, tells a
 * blocked user why not, and closes once the item is saved.
 */
class EditCustomScheduleItemFragment : Fragment() {

    /**
     * Scoped to this fragment through viewModels(), so it survives configuration changes and is
     * the same instance for the binding and the receiver.
     */
    val viewModel: EditCustomScheduleItemViewModel by viewModels()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // All extras of the broadcast are copied to the picker, so the sender decides what
                // the picker starts with; the result returns to onActivityResult under
                // REQUEST_ATTENDEES.
                ACTION_CHOOSE_ATTENDEES -> startActivityForResult(
                    Intent(context, AttendeePickerActivity::class.java).putExtras(intent), REQUEST_ATTENDEES
                )
                ACTION_USER_BLOCKED -> AlertDialog.Builder(requireContext())
                    .setMessage(R.string.schedule_removed_from_event_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                // activity is null while the fragment is detached, and then nothing is closed.
                ACTION_SCHEDULE_UPDATED -> activity?.finish()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The title comes from the view model's event and is set before the view exists.
        activity?.setTitle(EditCustomScheduleItemViewModel.getAddOrEditTitle(viewModel.event))
        return FragmentEditCustomScheduleItemBinding.inflate(inflater, container, false).also {
            it.viewModel = viewModel
        }.root
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, IntentFilter().apply {
            addAction(ACTION_CHOOSE_ATTENDEES)
            addAction(ACTION_USER_BLOCKED)
            addAction(ACTION_SCHEDULE_UPDATED)
        })
    }

    override fun onStop() {
        // Pairs with the registration in onStart, so the receiver is only active between onStart
        // and onStop.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        super.onStop()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker leaves the current selection as it is; an OK result without data sets
        // it to null.
        if (requestCode == REQUEST_ATTENDEES && resultCode == Activity.RESULT_OK) {
            viewModel.selectedAttendees = data?.getParcelableArrayListExtra<Attendee>(AttendeePickerViewModel.SELECTED_ATTENDEES)
        }
    }

    companion object {
        const val ACTION_CHOOSE_ATTENDEES = "com.pelnenix.create_or_edit_appointment.chooseAttendees"
        const val ACTION_USER_BLOCKED = "com.pelnenix.create_or_edit_appointment.userBlocked"
        const val ACTION_SCHEDULE_UPDATED = "com.pelnenix.schedule.updated"
        /**
         * Matched in onActivityResult to tell the picker's result apart from other results.
         */
        private const val REQUEST_ATTENDEES = 4127
    }
}
