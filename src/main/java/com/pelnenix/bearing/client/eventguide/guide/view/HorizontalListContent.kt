/*
 * Shows a card's content as a horizontal RecyclerView whose items are each inflated from one
 * data-binding layout. Each item is filled from a map of binding variable ids to values.
 * bindToParent adds the list to the parent. The inner Adapter and ViewHolder read itemLayoutId and
 * dataSet from the enclosing instance, giving one item per map.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard

/**
 * Provides content data variables for each item to be bound by a [ViewDataBinding].
 *
 * @property itemLayoutId [LayoutRes] the layout resource id of the view to bind the data to.
 * @property dataSet list of variable id mapped data objects to individually bind to each item view.
 */
open class HorizontalListContent(
    @LayoutRes val itemLayoutId: Int,
    val dataSet: List<Map<Int, Any>>
) : GuideCard.BindableContent {

    /**
     * Handles the single-variable case by wrapping each item in a one-entry map; e.g. variableId 5
     * and items a and b give one map of 5 to a and one of 5 to b.
     */
    constructor(@LayoutRes itemLayoutId: Int, variableId: Int, dataSet: List<Any>)
            : this(itemLayoutId, dataSet.map { mapOf(variableId to it) })

    override fun bindToParent(parent: ViewGroup) {
        parent.addView(
            RecyclerView(parent.context).apply {
                // Declares that content changes don't alter the list's own size, letting
                // RecyclerView skip some layout passes.
                setHasFixedSize(true)
                id = R.id.horizontal_list_content
                layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                adapter = Adapter()
            }
        )
    }

    inner class Adapter : RecyclerView.Adapter<ViewHolder>() {

        /**
         * Every position is its own view type, so a holder is never reused for a different
         * position and each item keeps its own inflated layout.
         */
        override fun getItemViewType(position: Int) = position

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Inflation is not attached to the parent because RecyclerView attaches item views
            // itself.
            val binding: ViewDataBinding = DataBindingUtil
                .inflate(inflater, itemLayoutId, parent, false)
            return ViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Positions run from zero up to dataSet.size, so each maps to exactly one variable
            // map.
            val variables = dataSet[position]
            holder.bind(variables)
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }
    }

    inner class ViewHolder(private val binding: ViewDataBinding)
        : RecyclerView.ViewHolder(binding.root) {

        fun bind(variables: Map<Int, Any>) {
            variables.forEach { (variableId, data) ->
                binding.setVariable(variableId, data)
            }
            // Pending bindings are applied at once so the item is measured with its data rather
            // than on a later frame.
            binding.executePendingBindings()
        }
    }
}
