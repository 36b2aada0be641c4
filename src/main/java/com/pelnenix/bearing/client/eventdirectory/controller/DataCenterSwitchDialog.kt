package com.pelnenix.bearing.client.eventdirectory.controller

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.HostProviderManager

/**
 * Lets the user pick the data center (R.array.data_centers) the event directory is read from.
 * The choice is kept as the data center of "no event" and the lists reload from it.
 */
class DataCenterSwitchDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style comes from the arguments so it survives recreation; 0 keeps the style's
        // default theme.
        setStyle(requireArguments().getInt(ARG_STYLE), 0)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dataCenters = resources.getStringArray(R.array.data_centers)
        // A data center not in the list gives -1, which is shown as the first entry selected.
        val current = dataCenters.indexOf(HostProviderManager.dataCenter).coerceAtLeast(0)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.data_center_switch_title)
            .setSingleChoiceItems(dataCenters, current) { dialog, which ->
                switchTo(dataCenters[which])
                dialog.dismiss()
            }
            .setNegativeButton(R.string.universal_cancel, null)
            .create()
    }

    /**
     * Order: the preference is kept, then the host is switched, then the lists are told to reload
     * from the new one.
     */
    private fun switchTo(dataCenter: String) {
        // A null event oid stores the choice as the data center for "no event", meaning the
        // directory.
        PreferencesHelper.setEventDataCenter(null, dataCenter)
        HostProviderManager.dataCenter = dataCenter
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(Intent("com.pelnenix.eventDirectory.needsRefresh"))
    }

    companion object {
        private const val ARG_STYLE = "style"

        /** [style] is one of DialogFragment's STYLE_* values. */
        @JvmStatic
        fun newInstance(style: Int) = DataCenterSwitchDialog().apply { arguments = Bundle().apply { putInt(ARG_STYLE, style) } }
    }
}
