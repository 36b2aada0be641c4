/*
 * Lists the selected event's travel-data attachments that are not marked deleted, showing each
 * one's name and opening its url on tap. The cursor is queried once in onCreate, handed to a
 * SimpleCursorAdapter and closed in onDestroy.
 */
package com.pelnenix.bearing.client.eventguide.traveldata

import android.database.Cursor
import android.os.Bundle
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider
import com.pelnenix.bearing.client.global.controller.AViewController
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/**
 * The user's travel data for the event (nx://travelData): its travel attachments by name; a row
 * opens the attachment's file (a PDF in the app, a web page in the browser).
 */
class TravelDataActivity : AViewController() {

    private var cursor: Cursor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        title = intent.getStringExtra("title") ?: getString(R.string.travel_data_title)
        val list = layoutInflater.inflate(R.layout.view_list, findViewById(R.id.container), true).findViewById<ListView>(android.R.id.list)
        list.emptyView = findViewById<TextView>(android.R.id.empty).apply { setText(R.string.lists_empty_message) }
        // With no selected event the oid is empty. Rows whose status is "deleted" are left out
        // because includeDeleted is false.
        cursor = AttachmentsContentProvider.defaultQuery(contentResolver, Event.getSelectedEventOid().orEmpty(), TRAVEL_DATA, false)
        // Flags 0 registers no content observer, so the list does not refresh while it is shown.
        // CursorAdapter also needs an _id column in the cursor.
        val adapter = SimpleCursorAdapter(this, R.layout.list_item_guide_left_image, cursor,
            arrayOf("name"), intArrayOf(R.id.list_item_title), 0)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val row = adapter.getItem(position) as Cursor
            // getItem returns the cursor moved to the tapped row; a null url does nothing.
            row.getString(row.getColumnIndexOrThrow("url"))?.let { IntentBuilder().startActivityIfSafeIntent(this, it) }
        }
    }

    override fun onDestroy() {
        cursor?.close()
        super.onDestroy()
    }

    companion object {
        const val TRAVEL_DATA = "traveldata; v1"
    }
}
