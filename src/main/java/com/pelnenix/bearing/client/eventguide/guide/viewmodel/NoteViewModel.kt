/*
 * Adapts a saved note into the dated row model, with no location shown. The note's message becomes
 * the name, and its last update time fills the weekday, date and time fields. Tapping the row
 * opens the note's detail page.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler
import com.pelnenix.util.date.DateUtility

class NoteViewModel(val note: MyNote) : DatedViewModel() {

    init {
        showLocation = false
        name = note.compassItem.message
        // The weekday is computed in the preferred time zone of the currently selected event.
        dayOfWeek = DateUtility.formatDayOfWeekForDate(note.compassItem.updatedAt, TimeZoneDisplay.getPreferredTimeZone(Event.getSelectedEvent()))
        timeInfo1 = getDateFormat().format(note.compassItem.updatedAt).uppercase()
        timeInfo2 = DateUtility.formatDate(note.compassItem.updatedAt, getTimeFormat())
    }

    override fun navigateToDetailPage(view: View) {
        val url = SocialSharingHandler.getNxUrlForNote(note.compassItem.oid)
        // Nothing opens when no URL can be built for the note, so the tap has no effect.
        if (!url.isNullOrEmpty()) {
            val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, url)
            // The note item travels with the intent under the "compass_item_tag" extra.
            intent.putExtra("compass_item_tag", note.compassItem)

            view.context.startActivity(intent)
        }
    }
}
