package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.createOrUpdate
import com.pelnenix.bearing.client.model.deleteWork
import com.pelnenix.util.analytics.TrackedParameterContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Writes or edits the user's note on the item "oid" of "tableName" (or the note given as
 * "compassItem"), and deletes it; saving and deleting go on to the server (CompassItem.kt).
 */
class EditNotesFragment : Fragment() {

    private var note: CompassItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_edit_note, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.setTitle(R.string.note_edit_title)
        // Saving does nothing until setNoteText has given a note.
        view.findViewById<View>(R.id.note_save).setOnClickListener {
            note?.let { note ->
                note.message = view.findViewById<EditText>(R.id.note_text).text.toString()
                // Leaves only after the stored change's work has finished.
                finishAfter(note.createOrUpdate())
                AnalyticsEngine.logNoteTakingMetrics(TrackedParameterContext.ACTION_CONTEXT_DETAIL, note.entityTableName, note.entityRecordOid, note.message)
            }
        }
        view.findViewById<View>(R.id.note_delete).setOnClickListener { note?.let { finishAfter(it.deleteWork()) } }
        val args = requireArguments()
        @Suppress("DEPRECATION")
        val given = args.getParcelable<CompassItem>("compassItem")
        viewLifecycleOwner.lifecycleScope.launch {
            // Tied to the view's lifecycle, so it stops when the view is destroyed.
            loadNoteText(given, args.getString("tableName").orEmpty(), args.getString("oid").orEmpty())
        }
    }

    /** Shows [note]'s text to edit; only a stored note can be deleted. */
    fun setNoteText(note: CompassItem?) {
        this.note = note
        // The note is kept even without a view; only the display is skipped.
        val view = view ?: return
        view.findViewById<EditText>(R.id.note_text).setText(note?.message)
        // A negative id is treated as not stored, so the delete button is hidden.
        view.findViewById<View>(R.id.note_delete).visibility = if (note != null && note.id >= 0) View.VISIBLE else View.GONE
    }

    /** Leaves the page once [work] has stored the change. */
    private fun finishAfter(work: Job) {
        // Uses the fragment's scope, so the wait survives the view being destroyed. With no
        // activity, nothing happens.
        lifecycleScope.launch {
            work.join()
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }
}
