/*
 * Checks Contact.fromMecard and its results. Escaped characters are expected unescaped in the
 * stored fields, and a saved contact must be accepted and found by its email. Merging it into an
 * Attendee must copy the filled fields but keep the attendee's oid and status. Text that is not a
 * MECARD, or that has no name, must give null.
 */
package com.pelnenix.bearing.client.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactTest {
    @Test
    fun aScannedMecardIsSavedAsAnAcceptedContactAndFoundByItsEmail() {
        Event.setSelectedEvent(Event.fromJSON(JSONObject().put("oid", "ev1")).apply { save() })
        // The source's \\ becomes one backslash, so the text has \' plus escaped comma and
        // semicolon: TEL 555\;1 must come back as "555;1", and the N value "O'Neil, Jr,Ann" splits
        // into a last name and a first name only at the unescaped comma.
        val contact = Contact.fromMecard("MECARD:N:O\\'Neil\\, Jr,Ann;EMAIL:ann@example.com;TEL:555\\;1;ORG:Acme;;")!!
        contact.save()

        val found = SyncObject.findFirstByCriteria(Contact::class.java, "display_email = ?", "ann@example.com")!!
        assertEquals(contact.oid, found.oid)
        assertEquals("Ann O'Neil, Jr", found.fullNameWithSuffix())
        assertEquals("555;1", found.getAsString("phone"))
        assertEquals("Acme", found.getAsString("company"))
        // Exactly one row may have the accepted status, the contact just saved.
        assertEquals(1, SyncObject.findByCriteria(Contact::class.java, "status == '${Contact.Status.accepted}'", null as String?).size)
    }

    @Test
    fun mergingAContactCopiesItsFilledFieldsButNotItsOidOrStatusIntoTheAttendee() {
        val attendee = Attendee().apply { oid = "a1"; put("first_name", "Ann"); put("company", "Old Co") }
        // "Lee," gives a last name and an empty first name, so the attendee's "Ann" must survive
        // the merge.
        val contact = Contact.fromMecard("MECARD:N:Lee,;ORG:Acme;;")!!.apply { oid = "c1" }

        attendee.mergeContact(contact)

        // status stays null: the contact's status is not copied, and neither is its oid "c1".
        assertEquals(listOf("a1", "Ann", "Lee", "Acme", null), listOf("oid", "first_name", "last_name", "company", "status").map { attendee.getAsString(it) })
    }

    @Test
    fun textThatIsNoMecardOrNamesNobodyGivesNoContact() {
        assertNull(Contact.fromMecard("BEGIN:VCARD"))
        // Has a MECARD prefix but no N field, so it names nobody.
        assertNull(Contact.fromMecard("MECARD:TEL:555;;"))
    }
}
