/*
 * Loads the selected event's attendees marked visible on the attendee list, sorted by first then
 * last name ignoring case, through a CursorLoader, and shows them by name. On each load the rows
 * are copied into AttendeeListItem objects, so the adapter never holds the cursor. When the user
 * is not visible on the list, a hidden entry is put first. Tapping the hidden entry or the user's
 * own entry opens the attendee options dialog; any other entry opens that attendee's detail.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist

import android.database.Cursor
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.HiddenAttendeeListItem
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui.AttendeeOptionsDialog
import com.pelnenix.bearing.client.global.controller.AViewController
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.util.db.EventContentProvider

/**
 * The event's attendee list (nx://attendees): the attendees shown on the list, by name. The user
 * hidden from it sees a hidden entry first; the user's own entry opens the attendee options, the
 * others their detail.
 */
class AttendeeListActivity : AViewController(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onCreate before the loader starts, so the loader callbacks can use it.
     */
    private lateinit var adapter: ArrayAdapter<AttendeeListItem>
    /**
     * Reads the selected event on every access, so loader and load handling follow the current
     * selection.
     */
    private val eventOid: String get() = Event.getSelectedEventOid().orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        // The intent may supply the title; otherwise the default title is used.
        title = intent.getStringExtra("title") ?: getString(R.string.attendee_list_title)
        val list = layoutInflater.inflate(R.layout.view_list, findViewById(R.id.container), true).findViewById<ListView>(android.R.id.list)
        list.emptyView = findViewById<TextView>(android.R.id.empty).apply { setText(R.string.lists_empty_message) }
        adapter = object : ArrayAdapter<AttendeeListItem>(this, R.layout.list_item_guide_left_image, R.id.list_item_title) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).apply {
                    val item = getItem(position)!!
                    // Compared by identity with the shared hidden instance, which shows a fixed
                    // label instead of a name.
                    findViewById<TextView>(R.id.list_item_title).text =
                        if (item === HiddenAttendeeListItem.instance) getString(R.string.attendee_list_hidden_entry) else item.name
                    // Only the title line of this layout is used.
                    findViewById<TextView>(R.id.list_item_subtitle).visibility = View.GONE
                }
        }
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val item = adapter.getItem(position)!!
            // Compares idents to find the user's own entry, which opens options rather than the
            // user's own detail.
            if (item === HiddenAttendeeListItem.instance || item.ident == User.getInstance().ident) {
                AttendeeOptionsDialog().show(supportFragmentManager, OPTIONS_TAG)
            } else {
                // The oid goes into the URL as it is, without encoding.
                startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(this, "nx://detail?tableName=attendees&oid=${item.oid}"))
            }
        }
        // initLoader reuses a loader with this id when one exists, so rotation does not start a
        // new query.
        LoaderManager.getInstance(this).initLoader(R.id.cc_attendee_list_loader, null, this)
    }

    /**
     * The visibility column may hold 1, "t" or "true", so all three forms are accepted as visible.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> =
        CursorLoader(this, EventContentProvider.buildEntityUri(eventOid, "attendees").build(),
            arrayOf("oid", "ident", "first_name", "last_name"), "visible_on_attendee_list IN (?, ?, ?)", arrayOf("1", "t", "true"),
            "first_name COLLATE NOCASE, last_name COLLATE NOCASE")

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        val items = mutableListOf<AttendeeListItem>()
        // The hidden entry is added on every load, ahead of the loaded rows.
        if (!User.getInstance().isVisibleOnAttendeeList(eventOid)) items.add(HiddenAttendeeListItem.instance)
        if (data != null && data.moveToFirst()) {
            do {
                // Column indexes follow the projection order: oid, ident, first_name, last_name. A
                // null last name leaves just the first name, e.g. "Ada".
                items.add(AttendeeListItem.Builder().oid(data.getString(0)).ident(data.getString(1))
                    .name(listOfNotNull(data.getString(2), data.getString(3)).joinToString(" ")).build())
            } while (data.moveToNext())
        }
        // The whole list is replaced on each load instead of appending.
        adapter.clear()
        adapter.addAll(items)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // The items hold copied values, so clearing is only needed to drop them, not to release
        // the cursor.
        adapter.clear()
    }

    companion object {
        private const val OPTIONS_TAG = "attendee_options"
    }
}
