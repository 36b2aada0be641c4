/*
 * Builds a confirm alert from the event in its arguments. The remove button hands that event to
 * the deletion listener, and each dismissal calls the dismissal listener. Both listeners live only
 * in fields, not in the arguments, so a dialog the system recreates has none until the host sets
 * them again.
 */
package com.pelnenix.bearing.client.eventdirectory.controller

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.LightWeightEvent

/**
 * Asks whether a downloaded event is to be removed from the device; the removal itself is left to
 * the [OnDeletedListener].
 */
class EventDeletionConfirmDialog : DialogFragment() {

    interface OnDeletedListener {
        fun onEventDeleted(lightWeightEvent: LightWeightEvent)
    }

    interface OnDismissedListener {
        fun onDialogDismissed()
    }

    /**
     * While null, tapping remove just closes the dialog without deleting anything.
     */
    private var onDeletedListener: OnDeletedListener? = null
    private var onDismissedListener: OnDismissedListener? = null

    fun setOnDeletedListener(listener: OnDeletedListener?) {
        onDeletedListener = listener
    }

    fun setOnDismissedListener(listener: OnDismissedListener?) {
        onDismissedListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The !! throws if the dialog was created without newInstance.
        val event = requireArguments().getParcelable<LightWeightEvent>(ARG_EVENT)!!
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.event_deletion_confirm_title)
            .setMessage(getString(R.string.event_deletion_confirm_message, event.name))
            .setPositiveButton(R.string.directory_event_remove) { _, _ -> onDeletedListener?.onEventDeleted(event) }
            .setNegativeButton(R.string.universal_cancel, null)
            .create()
    }

    /**
     * After a tap on remove, this runs after onEventDeleted, so the host sees the deletion before
     * the dismissal.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissedListener?.onDialogDismissed()
    }

    companion object {
        const val TAG = "EventDeletionConfirmDialog"
        private const val ARG_EVENT = "lightWeightEvent"

        @JvmStatic
        fun newInstance(lightWeightEvent: LightWeightEvent) = EventDeletionConfirmDialog().apply {
            arguments = Bundle().apply { putParcelable(ARG_EVENT, lightWeightEvent) }
        }
    }
}
