/*
 * defaultOfflineAlert shows OfflineDialog, a DialogFragment, under the tag offlineAlert. Building
 * the AlertDialog in onCreateDialog lets the fragment manager recreate it after a configuration
 * change.
 */
package com.pelnenix.bearing.net

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.pelnenix.bearing.R

/**
 * The alert that something needs the network while the device is offline.
 */
object OfflineDialogBuilder {

    @JvmStatic
    fun defaultOfflineAlert(fragmentManager: FragmentManager) {
        OfflineDialog().show(fragmentManager, "offlineAlert")
    }

    /**
     * The class needs a public no-argument constructor so the fragment manager can re-instantiate
     * it, and it keeps no state of its own.
     */
    class OfflineDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.offline_alert_title)
                .setMessage(R.string.offline_alert_message)
                .setPositiveButton(R.string.universal_ok, null)
                .create()
    }
}
