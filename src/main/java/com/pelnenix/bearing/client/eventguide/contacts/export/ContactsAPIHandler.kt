package com.pelnenix.bearing.client.eventguide.contacts.export

import android.accounts.Account
import android.accounts.AccountManager
import com.pelnenix.bearing.client.ApplicationDelegate

/**
 * The device's address books: the accounts contacts can be exported to.
 */
class ContactsAPIHandler {
    val accounts: Array<Account>
        get() = AccountManager.get(ApplicationDelegate.getContext()).accounts
}
