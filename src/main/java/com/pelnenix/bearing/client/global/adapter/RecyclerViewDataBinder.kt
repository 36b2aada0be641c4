package com.pelnenix.bearing.client.global.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * One section of a [RecyclerViewDataBindAdapter]: makes and binds the views of its rows.
 */
abstract class RecyclerViewDataBinder<VH : RecyclerView.ViewHolder>(protected val dataBindAdapter: RecyclerViewDataBindAdapter) {

    abstract fun newViewHolder(parent: ViewGroup): VH

    /**
     * [position] is the row within this section, starting at 0.
     */
    abstract fun bindViewHolder(holder: VH, position: Int)

    /**
     * Read again for every position lookup, so it must match the rows bound.
     */
    abstract fun getItemCount(): Int
}
