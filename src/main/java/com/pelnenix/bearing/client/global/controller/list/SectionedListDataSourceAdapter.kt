package com.pelnenix.bearing.client.global.controller.list

import android.content.Context
import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * The rows of [dataSource] with a header (layout [headerLayout], text [headerTitleId]) before each
 * run of rows with the same [sectionKey] ("section" when null); rows without one get no header.
 * A header's item is its title, a row's item its JSON.
 */
open class SectionedListDataSourceAdapter(
    context: Context,
    val dataSource: ADataSourceAdapter,
    sectionKey: String?,
    private val headerLayout: Int,
    private val headerTitleId: Int
) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)
    /**
     * With a null sectionKey, the key "section" is used.
     */
    private val sectionKey = sectionKey ?: "section"

    /** Each list position: a header title (String) or a row position of the data source (Int). */
    private var positions: List<Any> = sections()

    /**
     * Positions are only rebuilt here. While not observing, they keep the rows as they were at the
     * last rebuild.
     */
    private val observer = object : DataSetObserver() {
        override fun onChanged() {
            positions = sections()
            notifyDataSetChanged()
        }
    }
    private var observing = false

    /** Whether changes of the data source show in this list. */
    fun setNotifyDataSetChanged(notify: Boolean) {
        // Registering the same observer twice throws, so a repeated call does nothing.
        if (notify == observing) return
        if (notify) dataSource.registerDataSetObserver(observer) else dataSource.unregisterDataSetObserver(observer)
        observing = notify
    }

    private fun sections(): List<Any> = mutableListOf<Any>().apply {
        var section: String? = null
        dataSource.rows.forEachIndexed { index, row ->
            val rowSection = row.optString(sectionKey).takeUnless { row.isNull(sectionKey) || it.isEmpty() }
            // For example, sections A, A, none, B give "A", 0, 1, 2, "B", 3. A, none, A gives a
            // second "A" header.
            if (rowSection != null && rowSection != section) add(rowSection)
            section = rowSection
            add(index)
        }
    }

    override fun getCount(): Int = positions.size

    /**
     * A header's item is its title string.
     */
    override fun getItem(position: Int): Any? = positions[position].let { if (it is Int) dataSource.getItem(it) else it }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getViewTypeCount(): Int = 2

    /**
     * Headers are type 0 and rows type 1, so convertView always comes from a view of the same
     * kind.
     */
    override fun getItemViewType(position: Int): Int = if (positions[position] is Int) 1 else 0

    override fun areAllItemsEnabled(): Boolean = false

    /**
     * Headers cannot be clicked.
     */
    override fun isEnabled(position: Int): Boolean = positions[position] is Int

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = positions[position]
        // Rows are drawn by the data source's own getView.
        if (item is Int) return dataSource.getView(item, convertView, parent)
        val header = convertView ?: inflater.inflate(headerLayout, parent, false)
        header.findViewById<TextView>(headerTitleId).text = item as String
        return header
    }
}
