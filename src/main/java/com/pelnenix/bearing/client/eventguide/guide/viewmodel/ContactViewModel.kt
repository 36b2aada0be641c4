/*
 * Copies a Contact's fields into the person row once, at construction. Missing text columns become
 * empty strings.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import com.pelnenix.bearing.client.model.Contact

/**
 * A contact in the guide's contacts card; tapping it opens the contact's detail.
 */
class ContactViewModel(contact: Contact) : PersonViewModel() {
    init {
        oid = contact.oid.orEmpty()
        tableName = Contact.TABLE_NAME
        firstName = contact.getAsString("first_name").orEmpty()
        lastName = contact.getAsString("last_name").orEmpty()
        displayName = contact.fullNameWithSuffix()
        title = contact.getAsString("title").orEmpty()
        organization = contact.getAsString("company").orEmpty()
        // Joins only the non-empty parts, so a title "Chair" with no company gives "Chair".
        description = listOf(title, organization).filter { it.isNotEmpty() }.joinToString(", ")
    }
}
