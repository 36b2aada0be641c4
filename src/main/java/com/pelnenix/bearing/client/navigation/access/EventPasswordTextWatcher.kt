/*
 * Keeps the password dialog's positive button enabled only while the entered text is non-empty,
 * and hides the owner's error message on every edit.
 */
package com.pelnenix.bearing.client.navigation.access

import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.appcompat.app.AlertDialog

/** Handle enabling of the password verification button when password has text.  */
class EventPasswordTextWatcher(
        private val alertDialog: AlertDialog?,
        private val owner: CheckEventAccessDialog) : TextWatcher {

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(editable: Editable?) {
        // Does nothing when the dialog or its positive button is null.
        alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
            isEnabled = (editable != null && editable.isNotEmpty())
        }

        // Runs after every edit, even when the text is cleared.
        owner.errorMessageView?.visibility = View.GONE
    }
}
