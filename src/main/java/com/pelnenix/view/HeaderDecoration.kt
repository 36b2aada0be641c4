/*
 * The offset and the drawing work as a pair: getItemOffsets leaves a gap above adapter position 0,
 * and onDraw paints the header into that gap on the parent's canvas without adding the header to
 * the parent. Both measure the header against the parent's current width first, so its height
 * follows width changes.
 */
package com.pelnenix.view

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows [header] above the first row of a RecyclerView: the first row is pushed down by the
 * header's height and the header is drawn in the space left.
 */
class HeaderDecoration(private val header: View) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) == 0) {
            // The header is measured here too, because offsets can be asked for before any draw,
            // and the gap must match the header's height at this width.
            measure(parent)
            outRect.top = header.measuredHeight
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // If position 0 is scrolled out, no attached child matches and nothing is drawn.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) == 0) {
                measure(parent)
                c.save()
                // Moves the origin to the header's top left. For example, with a child top of 200,
                // translationY 0 and a header height of 120, the header starts at y=80. Adding
                // translationY keeps the header on the row during item animations.
                c.translate(parent.paddingLeft.toFloat(), child.top + child.translationY - header.measuredHeight)
                header.draw(c)
                c.restore()
            }
        }
    }

    private fun measure(parent: RecyclerView) {
        // EXACTLY fixes the width inside the padding, and UNSPECIFIED lets the header pick its own
        // height.
        val width = parent.width - parent.paddingLeft - parent.paddingRight
        header.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // The header is laid out at the origin so that the canvas translate alone places it.
        header.layout(0, 0, header.measuredWidth, header.measuredHeight)
    }
}
