/*
 * Shows a dialog listing the device accounts passed in the "accounts" argument. Tapping one calls
 * the delegate set by the caller with that Account. The delegate must be set before a tap lands;
 * if it isn't, the tap only closes the dialog.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export

import android.accounts.Account
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelnenix.bearing.R

/**
 * Lets the user pick the account (argument "accounts") to export contacts to, and hands it to the
 * delegate.
 */
class AccountSelectionDialog : DialogFragment() {
    /**
     * Held only in memory and set through setDelegate; it is not part of the fragment's arguments.
     */
    private var delegate: ((Account) -> Unit)? = null

    fun setDelegate(delegate: (Account) -> Unit) {
        this.delegate = delegate
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing argument or non-Account entries give fewer items, down to an empty list, which
        // shows the no-account message instead.
        val accounts = arguments?.getParcelableArray("accounts")?.filterIsInstance<Account>().orEmpty()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.contacts_export_account_title)
            .apply {
                // Each label is "name (type)", and which indexes the same accounts list, so the
                // tap maps back to the right Account.
                if (accounts.isEmpty()) setMessage(R.string.contacts_export_no_account)
                else setItems(accounts.map { "${it.name} (${it.type})" }.toTypedArray()) { _, which -> delegate?.invoke(accounts[which]) }
            }
            .setNegativeButton(R.string.universal_cancel, null)
            .create()
    }
}
