package com.pelnenix.bearing.client.eventguide.controller

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.pelnenix.bearing.R

/**
 * A list of cursor rows sorted by [groupColumn], with a header row (layout [headerLayout], its text
 * R.id.list_header_title) before each group. A header's item is its group name, a row's item the
 * cursor moved to that row.
 */
abstract class SectionCursorAdapter(
    private val context: Context?,
    cursor: Cursor?,
    private val headerLayout: Int,
    private val groupColumn: Int
) : BaseAdapter() {

    val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    var cursor: Cursor? = null
        private set

    /** Each list position: a group name (a header) or a cursor position (Int). */
    private var positions: List<Any> = emptyList()

    init {
        swapCursor(cursor)
    }

    abstract fun newView(context: Context?, cursor: Cursor?, parent: ViewGroup?): View

    abstract fun bindView(view: View?, context: Context?, cursor: Cursor?)

    open fun formatGroup(group: String): String = group

    /** Shows [newCursor] and returns the old one, not closed. */
    fun swapCursor(newCursor: Cursor?): Cursor? {
        val old = cursor
        cursor = newCursor
        // Rows must come sorted by groupColumn, or a group seen again later gets a second header.
        // Groups A, A, B give [A, 0, 1, B, 2].
        positions = mutableListOf<Any>().apply {
            var group: String? = null
            if (newCursor != null && !newCursor.isClosed && newCursor.moveToFirst()) {
                do {
                    // A null group counts as "", so all null groups share one header.
                    val rowGroup = newCursor.getString(groupColumn).orEmpty()
                    if (rowGroup != group) add(rowGroup)
                    group = rowGroup
                    add(newCursor.position)
                } while (newCursor.moveToNext())
            }
        }
        notifyDataSetChanged()
        return old
    }

    override fun getCount(): Int = positions.size

    /**
     * A row returns the shared cursor moved to that row, so a later move changes what an earlier
     * caller holds. It is null if the row can't be reached.
     */
    override fun getItem(position: Int): Any? = when (val item = positions[position]) {
        is Int -> cursor?.takeIf { it.moveToPosition(item) }
        else -> item
    }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getViewTypeCount(): Int = 2

    /**
     * Headers are type 0 and rows type 1, out of the two types, so convertView in getView is
     * always of the matching kind.
     */
    override fun getItemViewType(position: Int): Int = if (positions[position] is Int) 1 else 0

    override fun areAllItemsEnabled(): Boolean = false

    /**
     * Headers can't be tapped; only rows can.
     */
    override fun isEnabled(position: Int): Boolean = positions[position] is Int

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = positions[position]
        if (item !is Int) {
            val header = convertView ?: layoutInflater.inflate(headerLayout, parent, false)
            header.findViewById<TextView>(R.id.list_header_title).text = formatGroup(item as String)
            return header
        }
        // With the cursor gone or shorter, row is null and newView and bindView receive null.
        val row = cursor?.takeIf { it.moveToPosition(item) }
        val view = convertView ?: newView(context, row, parent)
        bindView(view, context, row)
        return view
    }
}
