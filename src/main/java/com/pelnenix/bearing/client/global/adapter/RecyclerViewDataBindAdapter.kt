package com.pelnenix.bearing.client.global.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter made of sections ([RecyclerViewDataBinder]s), shown one after the other;
 * a row's view type is the index of its section.
 */
open class RecyclerViewDataBindAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val binders = mutableListOf<RecyclerViewDataBinder<out RecyclerView.ViewHolder>>()

    fun addBinder(binder: RecyclerViewDataBinder<out RecyclerView.ViewHolder>) {
        binders.add(binder)
        // A full refresh, since each section added can shift the positions of every later row.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = binders.sumOf { it.getItemCount() }

    /**
     * The view type is the section index, so onCreateViewHolder gets the section that made the
     * holder.
     */
    override fun getItemViewType(position: Int): Int = binderAt(position).first

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        binders[viewType].newViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (index, binderPosition) = binderAt(position)
        @Suppress("UNCHECKED_CAST")
        (binders[index] as RecyclerViewDataBinder<RecyclerView.ViewHolder>).bindViewHolder(holder, binderPosition)
    }

    /** The section of [position] and the position within it. */
    private fun binderAt(position: Int): Pair<Int, Int> {
        // For example, with sections of 2 and 3 rows, position 4 gives section 1, position 2.
        var start = 0
        binders.forEachIndexed { index, binder ->
            if (position < start + binder.getItemCount()) return Pair(index, position - start)
            start += binder.getItemCount()
        }
        // Reached when the position is at or past the total row count.
        throw IndexOutOfBoundsException("No row $position of $start")
    }
}
