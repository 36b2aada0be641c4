package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment

import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EditNotesFragment.loadNoteText(
    compassItem: CompassItem?,
    tableName: String,
    oid: String
) {
    // A supplied item is used as is; the database lookup runs only when it is null.
    val note = compassItem ?:
        // Kick this off on the IO coroutine dispatcher.
        withContext(Dispatchers.IO) {
            // This is a sync operation on data that might not be loaded yet.
            // Use this to perform a background fetch.
            CompassItem.NoteFactory.getNoteWithTableNameAndEntityOid(tableName, oid)
        }
    // Runs back on the caller's dispatcher after the IO work, so the view update happens off the
    // IO thread.
    setNoteText(note)
}
