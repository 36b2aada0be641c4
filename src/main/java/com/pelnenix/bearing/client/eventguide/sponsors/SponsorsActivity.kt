/*
 * Shows the selected event's sponsors in a ListView fed by a CursorLoader on
 * SponsorsContentProvider, sorted by name ignoring case. A SimpleCursorAdapter maps the name and
 * location to text views and the asset URL to the image view through a custom binder. Tapping a
 * row reads its oid and opens that organization's detail page.
 */
package com.pelnenix.bearing.client.eventguide.sponsors

import android.database.Cursor
import android.os.Bundle
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.sponsors.content.SponsorsContentProvider
import com.pelnenix.bearing.client.global.controller.AViewController
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.util.ImageLoader

/**
 * The event's sponsors (nx://sponsors): name, place and image, by name; a row opens its detail.
 */
class SponsorsActivity : AViewController(), LoaderManager.LoaderCallbacks<Cursor> {

    private lateinit var adapter: SimpleCursorAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        title = intent.getStringExtra("title") ?: getString(R.string.sponsors_title)
        val list = layoutInflater.inflate(R.layout.view_list, findViewById(R.id.container), true).findViewById<ListView>(android.R.id.list)
        // The ListView shows this view whenever the adapter has no rows, including before the
        // first load.
        list.emptyView = findViewById<TextView>(android.R.id.empty).apply { setText(R.string.lists_empty_message) }
        // Starts with no cursor; onLoadFinished supplies one.
        adapter = SimpleCursorAdapter(this, R.layout.list_item_guide_left_image, null,
            arrayOf("organization_name", "location_name", "asset_url"),
            intArrayOf(R.id.list_item_title, R.id.list_item_subtitle, R.id.list_item_async_image), 0)
        adapter.setViewBinder { view, cursor, column ->
            if (view !is ImageView) return@setViewBinder false
            val url = cursor.getString(column)
            // An empty or missing URL gets the default icon, so a recycled view does not keep an
            // old image.
            if (url.isNullOrEmpty()) view.setImageResource(R.drawable.ic_default) else ImageLoader.loadImage(view, url)
            true
        }
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val cursor = adapter.getItem(position) as Cursor
            val oid = cursor.getString(cursor.getColumnIndexOrThrow("oid"))
            startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(this, "nx://detail?tableName=organizations&oid=$oid"))
        }
        LoaderManager.getInstance(this).initLoader(R.id.cc_sponsors_loader, null, this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> =
        CursorLoader(this, SponsorsContentProvider.getUri(), arrayOf("_id", "oid", "organization_name", "location_name", "asset_url"),
            null, null, "organization_name COLLATE NOCASE ASC")

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // swapCursor leaves the old cursor open, because the loader owns it and closes it.
        adapter.swapCursor(data)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null)
    }
}
