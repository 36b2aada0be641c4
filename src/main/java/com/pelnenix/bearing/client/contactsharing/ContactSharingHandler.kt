package com.pelnenix.bearing.client.contactsharing

import com.pelnenix.bearing.client.model.Contact

/** Links to the contacts the user exchanged details with. */
class ContactSharingHandler {
    /** The in-app detail URL of the contact with [oid], or "" without an oid. */
    fun getNxUrlForContact(oid: String?): String =
        if (oid.isNullOrEmpty()) "" else "nx://detail?tableName=${Contact.TABLE_NAME}&oid=$oid"
}
