/*
 * Turns a list's data into rows. The init block copies each remaining cursor row into a JSONObject
 * that maps column names to strings. getView fills a recycled or new row view from that JSON.
 * Visibility is set on every bind, so a reused view does not keep its last row's state.
 */
package com.pelnenix.bearing.client.global.controller.list

import android.database.Cursor
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler
import org.json.JSONObject

/**
 * Rows in [layout]: the values under the keys [from] in the text views [to] (hidden when empty),
 * the image through [imageBinder], and a bookmark button when a [BookmarkHelper] is set. A given
 * [cursor]'s rows are read as the first rows.
 */
class JSONListAdapter(
    private val activity: FragmentActivity,
    cursor: Cursor?,
    private val layout: Int,
    private val from: Array<String>,
    private val to: IntArray,
    private val imageBinder: RemoteImageBinder
) : ADataSourceAdapter() {

    var bitmapHandler: ListBitmapHandler? = null
    var bookmarkHelper: BookmarkHelper? = null

    init {
        // Reads from the cursor's current position onward and does not close it. Null values
        // become JSONObject.NULL.
        cursor?.let { c ->
            swapRows(generateSequence { if (c.moveToNext()) c else null }.map { row ->
                JSONObject().apply { row.columnNames.forEachIndexed { i, name -> put(name, row.getString(i) ?: JSONObject.NULL) } }
            }.toList())
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: activity.layoutInflater.inflate(layout, parent, false)
        val item = rows[position]
        from.forEachIndexed { i, key ->
            view.findViewById<TextView>(to[i])?.apply {
                // Without the isNull check, optString would give the text "null" for
                // JSONObject.NULL.
                text = if (item.isNull(key)) "" else item.optString(key)
                visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
            }
        }
        imageBinder.bind(view, item, bitmapHandler)
        val helper = bookmarkHelper
        val button = helper?.let { view.findViewById<ImageButton>(it.buttonResource) }
        if (helper != null && button != null) {
            // A button whose tag is not BookmarkMetadata has not been set up yet; reused buttons
            // skip initButton.
            if (button.tag !is BookmarkHelper.BookmarkMetadata) helper.initButton(button)
            button.visibility = if (helper.loadBookmark(button, item, this)) View.VISIBLE else View.GONE
            // The label follows the button's visibility, and its taps go to the button.
            view.findViewById<View>(R.id.list_item_bookmark_label)?.apply { visibility = button.visibility; setOnClickListener { button.performClick() } }
        }
        return view
    }
}
