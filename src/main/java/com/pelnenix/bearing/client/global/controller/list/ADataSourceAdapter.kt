package com.pelnenix.bearing.client.global.controller.list

import android.widget.BaseAdapter
import org.json.JSONObject

/**
 * A list adapter over rows held as JSON; an item is its row.
 */
abstract class ADataSourceAdapter : BaseAdapter() {

    var rows: List<JSONObject> = emptyList()
        private set

    fun swapRows(newRows: List<JSONObject>?) {
        // null is read as no rows.
        rows = newRows ?: emptyList()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = rows.size

    /**
     * A position outside rows throws.
     */
    override fun getItem(position: Int): Any? = rows[position]

    /**
     * Ids are positions, so they are not stable across swapRows.
     */
    override fun getItemId(position: Int): Long = position.toLong()
}
