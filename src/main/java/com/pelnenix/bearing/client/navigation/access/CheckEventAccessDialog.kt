/*
 * Keeps the event, the metric context and the downloaded flag in fragment arguments (see
 * newInstance) and builds an AlertDialog around a code field. A submit tap goes to
 * checkEventPassword together with this dialog's own MainScope. The dialog is that function's
 * CheckPasswordDelegate: errors fill the inline error view, progress shows a separate progress
 * fragment, and success starts the given intent and then dismisses. onDestroy cancels the scope,
 * so a check that is still running ends with the dialog.
 */
package com.pelnenix.bearing.client.navigation.access

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.analytics.TrackedParameterContext
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Asks for a locked event's code and checks it with the server; a refused code shows the
 * server's message and the dialog stays, an accepted one opens or downloads the event.
 */
class CheckEventAccessDialog : DialogFragment(), CheckPasswordDelegate {

    /**
     * Set in onCreateDialog; onError shows text only when this view is a TextView.
     */
    var errorMessageView: View? = null
        private set
    private var progressDialog: ThemedProgressDialogFragment? = null
    /**
     * Handed to every checkEventPassword call and cancelled in onDestroy.
     */
    private val scope = MainScope()

    /**
     * Read from the arguments on each access; newInstance always puts it, so the !! holds for
     * dialogs built there.
     */
    private val lightWeightEvent: LightWeightEvent
        get() = requireArguments().getParcelable(ARG_EVENT)!!

    override val metricContext: TrackedParameterContext?
        get() = requireArguments().getSerializable(ARG_METRIC_CONTEXT) as TrackedParameterContext?

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = layoutInflater.inflate(R.layout.dialog_check_event_access, null)
        val codeField = content.findViewById<EditText>(R.id.check_event_access_code)
        errorMessageView = content.findViewById(R.id.check_event_access_error)
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.check_event_access_title)
            .setMessage(getString(R.string.check_event_access_message, lightWeightEvent.name))
            .setView(content)
            .setPositiveButton(R.string.check_event_access_submit, null)
            .setNegativeButton(R.string.universal_cancel, null)
            .create()
        codeField.addTextChangedListener(EventPasswordTextWatcher(dialog, this))
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
                // The button exists only once the dialog is shown, which is why this runs in the
                // show listener; it starts disabled while the field is empty.
                isEnabled = codeField.text.isNotEmpty()
                // Set here rather than through the builder, so the dialog stays open while the
                // code is checked.
                setOnClickListener {
                    // Each tap starts a new check with the field's current text.
                    checkEventPassword(requireContext(), codeField.text.toString(), lightWeightEvent,
                        requireArguments().getBoolean(ARG_IS_DOWNLOADED), scope, this@CheckEventAccessDialog)
                }
            }
        }
        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun onError(response: ErrorHttpResult) {
        (errorMessageView as? TextView)?.apply {
            // With no error body the text becomes null, yet the view is still made visible.
            text = response.error?.hubErrorMessage
            visibility = View.VISIBLE
        }
    }

    override fun startProgress() {
        progressDialog = ThemedProgressDialogFragment().apply {
            setStyle(ThemedProgressDialogFragment.Style.APP)
            // Shown through the parent's fragment manager rather than as a child of this dialog.
            show(this@CheckEventAccessDialog.parentFragmentManager, "themed_progress_dialog_fragment")
        }
    }

    override fun stopProgress() {
        // Allowing state loss keeps this from throwing when it runs after onSaveInstanceState.
        progressDialog?.dismissAllowingStateLoss()
    }

    override fun onSucess(intent: Intent) {
        startActivity(intent)
        // The dialog is dismissed only after the next screen has been started.
        dismissAllowingStateLoss()
    }

    companion object {
        private const val ARG_EVENT = "lightWeightEvent"
        private const val ARG_METRIC_CONTEXT = "metricContext"
        private const val ARG_IS_DOWNLOADED = "isDownloaded"

        @JvmStatic
        fun newInstance(lightWeightEvent: LightWeightEvent, metricContext: TrackedParameterContext?, isDownloaded: Boolean) =
            CheckEventAccessDialog().apply {
                // Arguments survive recreation, so the getters above still work after a
                // configuration change.
                arguments = Bundle().apply {
                    putParcelable(ARG_EVENT, lightWeightEvent)
                    putSerializable(ARG_METRIC_CONTEXT, metricContext)
                    putBoolean(ARG_IS_DOWNLOADED, isDownloaded)
                }
            }
    }
}
