/*
 * Fills a guide card with a GridLayout that holds one data-bound cell per data set entry, and each
 * cell gets that entry's variables. Cells are placed left to right and wrap at the column count. A
 * cell bound to a GridCellViewModel takes the column and row span its view model reports.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GridCellViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard

open class GridContent(
    @LayoutRes private val itemLayoutId: Int,
    private val dataSet: List<Map<Int, Any>>,
    val columnCount: Int,
    val rowCount: Int
) : GuideCard.BindableContent {

    /**
     * Wraps each item in a one-entry map under the same variable id, so three items give three
     * cells; the UNDEFINED defaults leave the counts to the grid.
     */
    constructor(
        @LayoutRes itemLayoutId: Int,
        variableId: Int,
        dataSet: List<Any>,
        columnCount: Int = GridLayout.UNDEFINED,
        rowCount: Int = GridLayout.UNDEFINED
    ) : this(
        itemLayoutId,
        dataSet = dataSet.map { mapOf(variableId to it) },
        columnCount,
        rowCount
    )

    override fun bindToParent(parent: ViewGroup) {
        val grid = GridLayout(parent.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).let {
                // These margins are in pixels, not density-independent units.
                it.setMargins(16, 16, 16, 16)
                it.gravity = Gravity.CENTER_HORIZONTAL
                it
            }
            columnCount = this@GridContent.columnCount
            rowCount = this@GridContent.rowCount
            orientation = GridLayout.HORIZONTAL
        }
        val inflater = LayoutInflater.from(parent.context)

        // Inflating with attach set to true adds each cell to the grid, so its layout params are
        // GridLayout.LayoutParams and the cast below holds.
        dataSet.forEach { item ->
            val binding: ViewDataBinding = DataBindingUtil.inflate(
                inflater, itemLayoutId, grid, true
            )
            item.entries.forEach { (variableId, variableObject) ->
                binding.setVariable(variableId, variableObject)
                if (variableObject is GridCellViewModel) {
                    // Let the cell span the columns and rows its view model asks for.
                    val layoutParams = binding.root.layoutParams as GridLayout.LayoutParams
                    layoutParams.apply {
                        // Weight 1 lets spanned cells share any spare space in the grid.
                        columnSpec =
                            GridLayout.spec(GridLayout.UNDEFINED, variableObject.columnSpan, 1F)
                        rowSpec =
                            GridLayout.spec(GridLayout.UNDEFINED, variableObject.rowSpan, 1F)
                    }
                    // Assigning the params back requests a new layout with the spans applied.
                    binding.root.layoutParams = layoutParams
                }
            }
            binding.executePendingBindings()
        }
        parent.addView(grid)
    }
}
