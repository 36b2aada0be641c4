/*
 * Shows one note through DetailFragment. loadRecord finds the CompassItem by oid and keeps it for
 * showMore, which adds edit and delete buttons. Items that are not notes, or are marked deleted,
 * give no record.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment

import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil.DetailButtonType
import com.pelnenix.bearing.client.eventguide.detail.fragment.DetailFragment
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.deleteWork
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler
import kotlinx.coroutines.launch

/** One of the user's notes ("oid"): the item it is about and its text, to edit or delete. */
class MyNoteDetailFragment : DetailFragment() {
    override val buttonTypes: List<DetailButtonType> = emptyList()

    private var note: CompassItem? = null

    override fun loadRecord(oid: String): Record? = SyncObject.findFirstByOid(CompassItem::class.java, oid)
        ?.takeIf { it.shareType == CompassItem.ShareType.NOTE.name && it.getAsString("status") != CompassItem.Status.deleted.name }
        ?.let {
            // Kept for showMore, which adds no buttons while this is null.
            note = it
            val name = SocialSharingHandler.getSharedItemName(it.entityTableName, it.entityRecordOid)
            // An empty item name falls back to the generic note title.
            Record(name.ifEmpty { getString(R.string.note_title) }, it.getAsString("updated_at"), it.message)
        }

    override fun showMore(more: LinearLayout, record: Record) {
        val note = note ?: return
        more.addButton(getString(R.string.note_edit_title)) {
            // Opens the editor for the item the note is about (its table and record oid), not by
            // the note's own oid.
            open("nx://${getString(R.string.cc_data_host_notes_edit)}?tableName=${note.entityTableName}&oid=${note.entityRecordOid}")
        }
        more.addButton(getString(R.string.note_delete)) {
            lifecycleScope.launch {
                // Leaves the page only after the delete job finishes.
                note.deleteWork().join()
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        }
    }
}
