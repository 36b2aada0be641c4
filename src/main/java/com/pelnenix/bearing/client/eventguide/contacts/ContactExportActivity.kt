/*
 * Exports every accepted contact to the device account passed in the intent, shows how many were
 * written, and closes at once without a layout. The contacts are read from local storage, newest
 * update first, and written through ContactsAPIHandler in one batch. Any failure, a missing
 * account included, is logged and turned into a failure toast rather than crashing the screen.
 */
package com.pelnenix.bearing.client.eventguide.contacts

import android.accounts.Account
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactsAPIHandler
import com.pelnenix.bearing.client.model.Contact
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.util.CCLogger
import com.pelnenix.util.analytics.TrackedParameterContext

/**
 * Exports the accepted contacts (nx://contactExport) into the device account the user picked
 * (extra "selectedAccount"), tells how it went and closes.
 */
class ContactExportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val account = intent.getParcelableExtra<Account>("selectedAccount")
        val contacts = SyncObject.findByCriteria(Contact::class.java, "status = ?", arrayOf(Contact.Status.accepted.name), "julianday(updated_at) DESC")
        val message = try {
            // A missing account is routed through the same catch as an export error, so the user
            // sees the failure message.
            if (account == null) throw IllegalArgumentException("no account selected")
            // The count is the number of contacts in the batch, and it feeds both the analytics
            // log and the message.
            val count = ContactsAPIHandler().exportContacts(account, contacts)
            AnalyticsEngine.logContactExport(TrackedParameterContext.ACTION_CONTEXT_EVENT_GUIDE, count)
            getString(R.string.contacts_exported, count, account.name)
        } catch (e: Exception) {
            CCLogger.error("ContactExportActivity", "onCreate", "export failed: $e")
            getString(R.string.contacts_export_failed)
        }
        // The toast is shown before finishing, so the user still sees it after the screen closes.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }
}
