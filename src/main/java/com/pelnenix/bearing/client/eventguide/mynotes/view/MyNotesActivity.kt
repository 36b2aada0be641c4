/*
 * Lists the user's notes in a scrolling column built in code: an export button, then one bold item
 * name and note text per note. The notes are read from the local store each time the screen
 * resumes. loadNotes runs on the IO dispatcher and the views are rebuilt on the main thread, so
 * returning from an edit or delete shows the current notes. The export button shares that same
 * loaded list by email through NotesSharingHelper.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.eventguide.mynotes.NotesSharingHelper
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler
import com.pelnenix.bearing.widget.GuideActivity
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The user's notes (nx://myNotes), newest first, each under the name of the item it is about; a
 * note opens its page, and all can be exported by email.
 */
class MyNotesActivity : GuideActivity() {

    private lateinit var list: LinearLayout

    /**
     * Read from resources on each use. The same value pads the column and, halved, spaces the
     * notes.
     */
    private val padding: Int
        get() = resources.getDimensionPixelSize(R.dimen.guide_card_padding)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        setTitle(R.string.card_notes_header)
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        findViewById<FrameLayout>(R.id.container).addView(ScrollView(this).apply { addView(list) })
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            val notes = withContext(Dispatchers.IO) { loadNotes() }
            // Old views are cleared first, since each resume rebuilds the whole list.
            list.removeAllViews()
            // With no notes, only the empty text is shown, without an export button.
            if (notes.isEmpty()) {
                list.addView(TextView(this@MyNotesActivity).apply { setText(R.string.notes_none) })
                return@launch
            }
            list.addView(Button(this@MyNotesActivity).apply {
                setText(R.string.card_notes_export_button)
                setOnClickListener {
                    startActivity(NotesSharingHelper().getSharingIntent(Event.getSelectedEvent(), notes))
                    AnalyticsEngine.logNoteExport(TrackedParameterContext.ACTION_CONTEXT_MY_NOTES, notes.size)
                }
            })
            for (note in notes) {
                list.addView(TextView(this@MyNotesActivity).apply {
                    // The item name is bold (span flags 0), followed by a line break and the
                    // note's text, or nothing if it has none.
                    text = SpannableStringBuilder().append(note.sharedItemName, StyleSpan(Typeface.BOLD), 0)
                        .append("\n").append(note.compassItem.message.orEmpty())
                    setPadding(0, padding / 2, 0, padding / 2)
                    setOnClickListener {
                        // A note with no nx URL does nothing when tapped.
                        SocialSharingHandler.getNxUrlForNote(note.compassItem.oid)?.let { url ->
                            startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(this@MyNotesActivity, url))
                        }
                    }
                })
            }
        }
    }

    /**
     * Keeps only NOTE items not marked deleted. The IS NULL test keeps rows without a status,
     * which "status != ?" alone would leave out in SQL. julianday turns updated_at into a number,
     * so the newest note sorts first.
     */
    private fun loadNotes(): ArrayList<MyNote> = SyncObject.findByCriteria(
        CompassItem::class.java,
        "share_type = ? AND (status != ? OR status IS NULL)",
        arrayOf(CompassItem.ShareType.NOTE.name, CompassItem.Status.deleted.name),
        "julianday(updated_at) DESC"
    ).mapTo(ArrayList()) { MyNote(it, SocialSharingHandler.getSharedItemName(it.entityTableName, it.entityRecordOid)) }
}
