/*
 * Shows an item from the user's schedule as a detail page and adds edit and delete buttons as the
 * item's availableActions allow. loadRecord must run first: it keeps the ScheduleItem that
 * showMore needs and turns it into a title, a time-and-location line and a note. Delete runs in
 * the background and then notifies the my-schedule list URI so that list reloads, while the screen
 * closes at once.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment

import android.widget.LinearLayout
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil.DetailButtonType
import com.pelnenix.bearing.client.eventguide.detail.fragment.DetailFragment
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.util.coroutines.work

/**
 * An appointment or personal item of the user's schedule (table "schedule_items"), offering what
 * its availableActions list: "edit" (the item form on it) and "delete" (here and on the server).
 */
class AppointmentDetailFragment : DetailFragment() {
    /**
     * No standard detail buttons; the only actions are the ones showMore adds.
     */
    override val buttonTypes: List<DetailButtonType> = emptyList()

    private var item: ScheduleItem? = null

    /**
     * Null when no item has this oid. The item is also kept for showMore.
     */
    override fun loadRecord(oid: String): Record? = SyncObject.findFirstByOid(ScheduleItem::class.java, oid)?.let {
        item = it
        // Each datetime is cut to its first 16 characters, so "YYYY-MM-DDTHH:MM:SS" becomes
        // "YYYY-MM-DDTHH:MM". Start and end are joined by " – "; a single one stands alone.
        val time = listOfNotNull(it.getAsString("start_datetime"), it.getAsString("end_datetime")).joinToString(" – ") { part -> part.take(16) }
        // An empty time is dropped, so the subtitle may be just the location, or empty when
        // neither is set.
        Record(it.getAsString("name"), listOfNotNull(time.ifEmpty { null }, it.getAsString("location")).joinToString(" · "), it.getAsString("note"))
    }

    override fun showMore(more: LinearLayout, record: Record) {
        // Without an item from loadRecord or a selected event, no buttons are added.
        val item = item ?: return
        val event = Event.getSelectedEvent() ?: return
        if ("edit" in item.availableActions) more.addButton(getString(R.string.appointment_edit)) {
            startActivity(AppointmentRequirements.formIntent(requireContext(), event, oid = item.oid))
        }
        if ("delete" in item.availableActions) more.addButton(getString(R.string.appointment_delete)) {
            // The resolver is taken now, while the fragment is attached, because the background
            // work may run after the activity has finished.
            val resolver = requireContext().contentResolver
            work("deleteScheduleItem") {
                MyScheduleHandler().deleteScheduleItem(item)
                EventContentProvider.notifyForUri(EventContentProvider.buildListUri(event, "my-schedule").build(), event, resolver)
            }
            // Finishes without waiting for the delete; the list update comes later through the
            // notified URI.
            activity?.finish()
        }
    }
}
