package com.pelnenix.bearing.client.model

/**
 * Copies the non-empty fields of [contact], except those excluded on serialization,
 * into this attendee.
 */
fun Attendee.mergeContact(contact: Contact) {
    val contactFields = contact.contentValues.keySet()
    // Excluded fields are removed first. Null or empty values are dropped, so they never overwrite
    // existing attendee values.
    val validAttendeeFields = contactFields
            .asSequence()
            .minus(SyncObject.jsonFieldsToExcludeOnSerialize())
            .map { it to contact.getAsString(it) }
            .filterNot { it.second.isNullOrEmpty() }

    validAttendeeFields.forEach { put(it.first, it.second) }
}
