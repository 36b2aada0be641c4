/*
 * Shows one of two record kinds, chosen by the page's tableName: a contact when it equals
 * Contact.TABLE_NAME, and anything else as an attendee. DetailFragment.onResume runs loadRecord on
 * an IO thread before isSelected and showMore. loadRecord fills the private fields that those
 * later calls and onButtonClick read, so each field holds the values of the last record loaded.
 * Contacts get note and contact buttons, and the contact button is on only when the exchange's
 * status is "accepted". Attendees get only a message button, with a contact-state list below.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment

import android.net.Uri
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil.DetailButtonType
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactStateDataBinder
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.Contact
import com.pelnenix.bearing.client.model.SyncObject

/**
 * A person the user can reach: one of the user's contacts (table "contacts", with their contact
 * details and the exchange's state), or an attendee (table "attendees"), whose contact details are
 * not shown (ContactStateDataBinder says why) and who can be sent a message.
 */
class ContactablePersonDetailFragment : DetailFragment() {

    private val isContact: Boolean
        get() = tableName == Contact.TABLE_NAME

    override val buttonTypes: List<DetailButtonType>
        get() = if (isContact) listOf(DetailButtonType.NOTE, DetailButtonType.CONTACT) else listOf(DetailButtonType.MESSAGE)

    private var isConnected = false
    private var isProfileVisible = false
    private var name: String? = null
    private var messagingId: String? = null

    override fun loadRecord(oid: String): Record? = if (isContact) {
        SyncObject.findFirstByOid(Contact::class.java, oid)?.let {
            isConnected = it.getAsString("status") == "accepted"
            // The description joins the contact's fields that are non-null and non-empty, one per
            // line, in this order: with email "a@x", phone "", no address and note "hi", it is
            // "a@x\nhi".
            Record(it.fullNameWithSuffix(), it.getAsString("company"),
                listOf("display_email", "phone", "address", "note").mapNotNull { key -> it.getAsString(key)?.ifEmpty { null } }.joinToString("\n"))
        }
    } else {
        SyncObject.findFirstByOid(Attendee::class.java, oid)?.let {
            isProfileVisible = it.getAsBoolean("visible_on_attendee_list")
            name = it.name
            messagingId = it.messagingId
            // Title and company are joined with ", ", and null or empty parts are dropped, so a
            // company alone gives just the company.
            Record(it.name, listOfNotNull(it.getAsString("title"), it.getAsString("company")).filter { part -> part.isNotEmpty() }.joinToString(", "))
        }
    }

    override fun isSelected(type: DetailButtonType, oid: String?): Boolean =
        if (type == DetailButtonType.CONTACT) isConnected else super.isSelected(type, oid)

    override fun onButtonClick(type: DetailButtonType, button: com.pelnenix.view.StyledCustomToggleButton) {
        if (type == DetailButtonType.MESSAGE) {
            // Both values are URL-encoded, so a name with "&" or spaces stays one query value; a
            // missing id or name is sent as an empty value.
            open("nx://sendMessage?oid=${Uri.encode(messagingId.orEmpty())}&name=${Uri.encode(name.orEmpty())}")
        } else {
            super.onButtonClick(type, button)
        }
    }

    override fun showMore(more: LinearLayout, record: Record) {
        if (isContact) return
        val adapter = RecyclerViewDataBindAdapter()
        adapter.addBinder(ContactStateDataBinder(adapter, isProfileVisible))
        more.addView(RecyclerView(more.context).apply {
            layoutManager = LinearLayoutManager(more.context)
            isNestedScrollingEnabled = false
            this.adapter = adapter
        })
    }
}
