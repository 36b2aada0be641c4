/*
 * Stand-in for com.loopeer:itemtouchhelperextension, which no registry here serves: only what
 * the app calls. A row swiped by the user stays swiped out ("opened") until
 * closeOpenedPreItem() puts it back; the work is done by androidx's ItemTouchHelper.
 */
package com.loopeer.itemtouchhelperextension

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class ItemTouchHelperExtension(private val callback: Callback) {

    private var recyclerView: RecyclerView? = null
    private var openedItem: RecyclerView.ViewHolder? = null

    private val helper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
            callback.getMovementFlags(recyclerView, viewHolder)

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) =
            callback.onMove(recyclerView, viewHolder, target)

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            openedItem = viewHolder
            callback.onSwiped(viewHolder, direction)
        }
    })

    fun attachToRecyclerView(recyclerView: RecyclerView?) {
        this.recyclerView = recyclerView
        helper.attachToRecyclerView(recyclerView)
    }

    /** Puts the row swiped out last back in place. */
    fun closeOpenedPreItem() {
        val item = openedItem ?: return
        openedItem = null
        item.itemView.translationX = 0f
        item.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let {
            recyclerView?.adapter?.notifyItemChanged(it)
        }
    }

    abstract class Callback {
        abstract fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int

        open fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

        abstract fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int)

        fun makeMovementFlags(dragFlags: Int, swipeFlags: Int) = ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags)
    }
}
