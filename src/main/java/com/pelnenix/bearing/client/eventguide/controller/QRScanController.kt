package com.pelnenix.bearing.client.eventguide.controller

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelnenix.bearing.client.eventguide.dialog.PostScanDialogFragment

/**
 * The QR scanner. The camera can't be had here, so the scan is a stand-in: the code comes in the
 * intent extra [EXTRA_CODE] and is handed to [PostScanDialogFragment]; with no code it just closes.
 */
class QRScanController : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the dialog, so showing it again would double
        // it.
        if (savedInstanceState != null) return
        val code = intent.getStringExtra(EXTRA_CODE)
        // A missing or empty code closes the activity at once.
        if (code.isNullOrEmpty()) {
            finish()
            return
        }
        // A code starting with MECARD is offered as a contact, anything else as a link.
        val choice = if (code.startsWith("MECARD")) "Add as Contact" else "Follow Link"
        PostScanDialogFragment().apply {
            arguments = Bundle().apply {
                putString("scanResult", code)
                putStringArray("dialogItems", arrayOf(choice, "Cancel"))
            }
        }.show(supportFragmentManager, "postScan")
    }

    companion object {
        /**
         * The same key is used for the dialog's argument.
         */
        const val EXTRA_CODE = "scanResult"
    }
}
