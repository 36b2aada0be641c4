/*
 * Reads the event and the short code from its arguments and builds an alert with two buttons. The
 * positive button opens the login page for that event and passes the event along, so LoginActivity
 * can open or download it once signed in, since no next URL is given. The negative button only
 * logs the ignore action.
 */
package com.pelnenix.bearing.client.account

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.util.analytics.TrackedParameterValue

/**
 * Tells the user that an event needs them signed in, and offers the sign-in.
 */
class SecureLoginPromptFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The !! throws if the fragment was created without newInstance. Arguments survive
        // recreation, so a restored dialog still finds the event.
        val event = requireArguments().getParcelable<LightWeightEvent>(ARG_EVENT)!!
        val shortCode = requireArguments().getString(ARG_SHORT_CODE)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.secure_login_prompt_title)
            .setMessage(getString(R.string.secure_login_prompt_message, event.name))
            .setPositiveButton(R.string.secure_login_prompt_action) { _, _ ->
                AuthenticationHelper.redirectToLoginPage(event.oid, shortCode, null, event.isLoginRequired, lightWeightEvent = event)
            }
            .setNegativeButton(R.string.universal_cancel) { _, _ -> AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_IGNORE) }
            .create()
    }

    companion object {
        const val TAG = "SecureLoginPromptFragment"
        private const val ARG_EVENT = "lightWeightEvent"
        private const val ARG_SHORT_CODE = "shortCode"

        /**
         * shortCode may be null; it is stored and read back as null and passed on that way to the
         * login URL builder, which then adds no short_code.
         */
        @JvmStatic
        fun newInstance(lightWeightEvent: LightWeightEvent, shortCode: String?) = SecureLoginPromptFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_EVENT, lightWeightEvent)
                putString(ARG_SHORT_CODE, shortCode)
            }
        }
    }
}
