/*
 * Sets up a vertical RecyclerView from a subclass's layout and keeps an optional empty view in
 * step with the adapter's item count. The observer is registered in onViewCreated and unregistered
 * in onDestroyView. An adapter must therefore be set on recyclerView before onViewCreated runs, or
 * it is not watched.
 */
package com.pelnenix.bearing.client.global.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R

/**
 * A fragment around a vertical list: inflates [getContentId], whose layout holds a RecyclerView
 * (id recycler_view) and may hold an empty state (id empty_list_view), shown while the list's
 * adapter has no items.
 */
abstract class RecyclerFragment : Fragment() {

    /**
     * Set in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var recyclerView: RecyclerView
        private set
    private var emptyView: View? = null
    /**
     * Item-range changes are not handled, because they leave the count unchanged.
     */
    private val emptyViewObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = updateEmptyView()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateEmptyView()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmptyView()
    }

    @LayoutRes
    abstract fun getContentId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(getContentId(), container, false)
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Null when the layout has no empty_list_view; updateEmptyView then does nothing.
        emptyView = view.findViewById(R.id.empty_list_view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.adapter?.registerAdapterDataObserver(emptyViewObserver)
        updateEmptyView()
    }

    override fun onDestroyView() {
        recyclerView.adapter?.unregisterAdapterDataObserver(emptyViewObserver)
        super.onDestroyView()
    }

    private fun updateEmptyView() {
        // A missing adapter counts as empty.
        emptyView?.visibility = if ((recyclerView.adapter?.itemCount ?: 0) == 0) View.VISIBLE else View.GONE
    }
}
