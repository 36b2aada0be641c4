/*
 * Builds an email share intent whose HTML body lists each note as its item's name in bold over its
 * text, with notes separated by a blank line. Both strings are HTML-escaped, so any markup in a
 * note is shown as text.
 */
package com.pelnenix.bearing.client.eventguide.mynotes

import android.content.Intent
import android.text.Html
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/**
 * Exports the user's notes: an email with each note under the name of the item it is about.
 */
class NotesSharingHelper {

    fun getSharingIntent(event: Event?, notes: ArrayList<MyNote>): Intent {
        val context = ApplicationDelegate.getContext()
        val body = notes.joinToString("<br/><br/>") { note ->
            "<b>${Html.escapeHtml(note.sharedItemName)}</b><br/>${Html.escapeHtml(note.compassItem.message.orEmpty())}"
        }
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
        // activity.
        return IntentBuilder().getEmailShareIntent(
            context.getString(R.string.card_notes_export_button),
            context.getString(R.string.notes_export_subject, event?.name.orEmpty()),
            body
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
