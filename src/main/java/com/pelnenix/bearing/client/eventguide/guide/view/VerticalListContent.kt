package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard

/**
 * [GuideCard.BindableContent] implementation that takes a collection of data objects and inflates
 * it as a vertical list into an assigned parent [ViewGroup].
 *
 * @param itemLayoutId A layout reference used to inflate a row in the list.
 * @param dataSet A list of key-value maps where the key is a Android Variable integer id that maps on to the itemLayoutId.
 * @param showDivider If true, show a divider element between the items of this list.
 * @param showBottomDivider If true, show a divider element at the bottom of the parent of this list.
 *
 * Constructor that converts objects into Maps.
 * @param variableId The Variable id that maps to the itemLayoutId.
 */
open class VerticalListContent(
    @LayoutRes private val itemLayoutId: Int,
    private val dataSet: List<Map<Int, Any>>,
    private val showDivider: Boolean,
    private val showBottomDivider: Boolean
) : GuideCard.BindableContent {

    /**
     * Appends one row per dataSet entry to parent without clearing it, so calling this twice on
     * the same parent adds the rows again. An empty dataSet adds nothing, not even a bottom
     * divider.
     */
    override fun bindToParent(parent: ViewGroup) {
        for ((index, item) in dataSet.withIndex()) {
            val inflater = LayoutInflater.from(parent.context)
            // attachToParent is false so the binding is returned for this row alone; the root is
            // added explicitly below, after its variables are bound.
            val bindable = DataBindingUtil.inflate<ViewDataBinding>(inflater, itemLayoutId, parent, false)

            for (entry in item.entries) {
                bindable.setVariable(entry.key, entry.value)
            }
            // Bindings are flushed before the row is attached so it is measured with its data
            // rather than blank.
            bindable.executePendingBindings()
            parent.addView(bindable.root)

            // add divider view between non-last items, and
            // if the show bottom divider flag is true, after the last item as well
            val bottomIndex = if (showBottomDivider) dataSet.size else dataSet.size - 1
            // With 3 items and no bottom divider, bottomIndex is 2, so dividers follow indices 0
            // and 1; with a bottom divider, bottomIndex is 3 and a divider follows index 2 too.
            if (showDivider && index < bottomIndex) {
                val dividerView = inflater.inflate(R.layout.guide_card_vertical_list_divider, parent, false)
                parent.addView(dividerView)
            }
        }
    }

    /**
     * Wraps each object in a single-entry map keyed by variableId, so every row binds one
     * variable.
     */
    constructor(@LayoutRes itemLayoutId: Int, variableId: Int, dataSet: List<Any>,
                showDivider: Boolean = true, showBottomDivider: Boolean = false) :
            this(itemLayoutId, dataSet.map { mapOf(Pair(variableId, it)) }, showDivider, showBottomDivider)

}
