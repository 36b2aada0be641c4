/*
 * Inflates one data binding layout per card and sets each map entry as a binding variable, keyed
 * by variable id.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard

/**
 * Guide card content inflated from a data binding layout, with the given variables bound to it.
 */
open class BaseContent(
    @LayoutRes val layoutId: Int,
    val data: Map<Int, Any>
) : GuideCard.BindableContent {

    /**
     * Shortcut for a layout with a single variable, wrapped as a one-entry map.
     */
    constructor(@LayoutRes layoutId: Int, variableId: Int, data: Any)
            : this(layoutId, mapOf(variableId to data))

    override fun bindToParent(parent: ViewGroup) {
        val binding: ViewDataBinding = DataBindingUtil.inflate(
            LayoutInflater.from(parent.context), layoutId, parent, false
        )
        data.entries.forEach { (variableId, variableObject) ->
            binding.setVariable(variableId, variableObject)
        }
        // Pending bindings run before the root is added, so the view enters the card with its
        // values already set.
        binding.executePendingBindings()
        parent.addView(binding.root)
    }
}
