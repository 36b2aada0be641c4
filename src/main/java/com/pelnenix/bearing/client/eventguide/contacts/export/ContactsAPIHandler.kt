/*
 * Lists the device's accounts and writes contacts into one of them through the contacts provider.
 * Each contact becomes one raw-contact insert plus data-row inserts that point back to it. All
 * operations for all contacts go into a single applyBatch call.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentProviderOperation
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Contact

/**
 * The device's address books: the accounts contacts can be exported to, and the export.
 */
class ContactsAPIHandler {
    /**
     * Asks AccountManager on every read and returns accounts of any type.
     */
    val accounts: Array<Account>
        get() = AccountManager.get(ApplicationDelegate.getContext()).accounts

    /**
     * Adds each of [contacts] to the device's contacts in [account], with its name, e-mail, phone
     * and company; returns how many were added.
     */
    fun exportContacts(account: Account, contacts: List<Contact>): Int {
        val operations = ArrayList<ContentProviderOperation>()
        for (contact in contacts) {
            // The index the raw-contact insert is about to take. The data rows' back-reference
            // resolves to the id that insert produces within the batch.
            val first = operations.size
            operations += ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .build()
            // Skips a data row whose values are all null or empty. A row with some values set
            // still writes the empty ones, e.g. a name row with a given name and no suffix.
            fun data(mimeType: String, vararg values: Pair<String, String?>) {
                if (values.all { it.second.isNullOrEmpty() }) return
                operations += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, first)
                    .withValue(ContactsContract.Data.MIMETYPE, mimeType)
                    .apply { values.forEach { (key, value) -> withValue(key, value) } }
                    .build()
            }
            data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                CommonDataKinds.StructuredName.GIVEN_NAME to contact.getAsString("first_name"),
                CommonDataKinds.StructuredName.FAMILY_NAME to contact.getAsString("last_name"),
                CommonDataKinds.StructuredName.SUFFIX to contact.getAsString("suffix"))
            data(CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS to contact.getDisplayEmail())
            data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER to contact.getAsString("phone"))
            data(CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                CommonDataKinds.Organization.COMPANY to contact.getAsString("company"),
                CommonDataKinds.Organization.TITLE to contact.getAsString("title"))
        }
        // Only an empty contacts list leaves no operations, since each contact adds a raw-contact
        // insert. Then the provider is not called at all.
        if (operations.isEmpty()) return 0
        // Any failure of the batch is thrown to the caller; nothing here catches it.
        ApplicationDelegate.getContext().contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
        // Equals the number of raw contacts inserted, one per contact, even for a contact whose
        // data rows were all skipped.
        return contacts.size
    }
}
