/*
 * Lists the user's accepted contacts, newest update first, in a two-line list with an empty view.
 * Each contact is replaced by the event attendee with the same oid when one exists, with the
 * contact's data merged into it. The displayed list is built by mapping the contact list, so the
 * two stay index-aligned, and the click handler relies on that to open the tapped contact by its
 * own oid.
 */
package com.pelnenix.bearing.client.eventguide.contacts

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.Contact
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.mergeContact
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.widget.GuideActivity

/**
 * The user's accepted contacts (nx://contacts), newest first. A contact who is an attendee of the
 * event shows as that attendee with the contact's details merged in; a tap opens the contact.
 */
class ContactsActivity : GuideActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        setTitle(R.string.contacts_title)
        layoutInflater.inflate(R.layout.contacts_list, findViewById<FrameLayout>(R.id.container))
        // Only accepted contacts are listed, sorted by updated_at, latest first.
        val contacts = SyncObject.findByCriteria(Contact::class.java, "status = ?", arrayOf(Contact.Status.accepted.name), "julianday(updated_at) DESC")
        // Same size and order as contacts. A contact with no matching attendee stays itself.
        val people = contacts.map { contact ->
            SyncObject.findFirstByOid(Attendee::class.java, contact.oid)?.apply { mergeContact(contact) } ?: contact
        }
        val list = findViewById<ListView>(android.R.id.list)
        list.emptyView = findViewById(android.R.id.empty)
        list.adapter = object : ArrayAdapter<SyncObject>(this, android.R.layout.simple_list_item_2, android.R.id.text1, people) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).apply {
                    val person = getItem(position)!!
                    // An attendee shows its own name. Anything else is a Contact here, so the cast
                    // holds and it shows the full name with suffix.
                    findViewById<TextView>(android.R.id.text1).text = (person as? Attendee)?.name ?: (person as Contact).fullNameWithSuffix()
                    // Joins title, company and display e-mail with " · ", leaving out empty parts.
                    // Only company "Acme" set gives "Acme".
                    findViewById<TextView>(android.R.id.text2).text =
                        listOf(person.getAsString("title"), person.getAsString("company"), person.getAsString("display_email"))
                            .filterNot { it.isNullOrEmpty() }.joinToString(" · ")
                }
        }
        list.setOnItemClickListener { _, _, position, _ ->
            val url = ContactSharingHandler().getNxUrlForContact(contacts[position].oid)
            startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(this, url))
        }
    }
}
