/*
 * Turns a vertical scroll offset into the look of a quick-links header. Past the toolbar bottom
 * the compact toolbar is shown. Between the quick-links bottom and the toolbar bottom, the icons
 * and titles shrink in proportion to the scroll. Otherwise they are restored to full size. Scroll
 * state lives on the fragment as the last offset, last direction and an expanded flag, so each
 * call reads and updates it, and calls must arrive in scroll order for the direction and jitter
 * checks to mean anything.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.pelnenix.bearing.R
import com.pelnenix.view.StyledTintableImageView

import kotlin.math.abs
import kotlin.math.roundToInt

internal fun updateAppBarOffset(
    appBarContentLayout: LinearLayout?,
    verticalOffset: Int,
    fragment: GuideFragment,
    quickLinksLayout: LinearLayout,
    quickLinksToolbar: Toolbar,
    quickLinksSpecs: GuideFragment.QuickLinksSpecs,
    params: ViewGroup.MarginLayoutParams?,
    quickLinksList: List<LinearLayout>?
) {
    // make sure we have quick links layout to manipulate.
    if (appBarContentLayout == null) {
        return
    }
    // ignore any updates that have not been scrolled
    val currentOffset = -verticalOffset
    // The offset is negated so that currentOffset grows as the value passed in falls; an unchanged
    // value needs no relayout.
    if (currentOffset == fragment.appbarLastOffset) {
        return
    }
    // Direction comes only from comparing with the offset stored by the previous call.
    val isScrollingDown = fragment.appbarLastOffset < currentOffset
    if (fragment.appBarLastScrolledDown && !isScrollingDown || !fragment.appBarLastScrolledDown && isScrollingDown) {
        // ignore small changes in scroll direction. these are likely spurious
        if (abs(currentOffset - fragment.appbarLastOffset) < 15) {
            // A reversal smaller than 15 still records the new direction and offset, so the next
            // call measures from here, but skips the relayout; e.g. last offset 100 going down,
            // now 92 going up: the difference is 8, so it returns.
            fragment.appBarLastScrolledDown = isScrollingDown
            fragment.appbarLastOffset = currentOffset
            return
        }
    }
    // Both bottoms are offsets from the top of the content layout; e.g. content 400, quick links
    // 200 and toolbar 56 give quickLinksBottom 200, toolbarBottom 344 and a collapse range of 144.
    val quickLinksBottom = appBarContentLayout.height - quickLinksLayout.height
    val toolbarBottom = appBarContentLayout.height - quickLinksToolbar.height
    val quickLinksCollapseRange = quickLinksLayout.height - quickLinksToolbar.height
    // State is saved before branching so that every path, including the early return for an
    // already expanded header, leaves it current.
    fragment.appBarLastScrolledDown = isScrollingDown
    fragment.appbarLastOffset = currentOffset
    when {
        // if past the range of the layout then toolbar is totally showing
        currentOffset >= toolbarBottom -> {
            quickLinksToolbar.visibility = View.VISIBLE
        }
        // otherwise hide the quickLinksToolbar
        else -> {
            quickLinksToolbar.visibility = View.INVISIBLE
            when {
                // else if within scrolling range show shrinking quick links views
                currentOffset in quickLinksBottom..toolbarBottom -> {
                    // Clearing the flag makes the expanded branch restore full sizes the next time
                    // the offset leaves this range.
                    fragment.appBarExpanded = false
                    val progress = currentOffset - quickLinksBottom
                    val iconDimensionRange = quickLinksSpecs.iconCollapseRange * progress
                    // The shrink is the spec's collapse range scaled by progress over the collapse
                    // range, then rounded; with the numbers above, offset 272 gives progress 72,
                    // half of 144, so the icon loses half its collapse range.
                    val iconDimension = (iconDimensionRange / quickLinksCollapseRange.toDouble()).roundToInt()
                    val textSizeRange = quickLinksSpecs.textCollapseRange * progress
                    val textSize = (textSizeRange / quickLinksCollapseRange.toDouble()).roundToInt()
                    params?.let { p ->
                        p.width = quickLinksSpecs.iconExpandedDimension - iconDimension
                        p.height = p.width
                        // The top margin grows one for one with progress, moving the icon down as
                        // it shrinks.
                        p.topMargin = progress
                    }
                    // One params object is assigned to every icon, so all icons share one size;
                    // titles get the expanded size minus the rounded shrink, in pixels.
                    quickLinksList?.forEach { quickLinkView ->
                        quickLinkView.findViewById<StyledTintableImageView?>(R.id.quick_link_icon)
                            ?.layoutParams = params
                        quickLinkView.findViewById<TextView?>(R.id.quick_link_title)
                            ?.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                quickLinksSpecs.textExpandedDimension - textSize.toFloat()
                            )
                    }
                }
                // otherwise show expanded quick link views
                else -> {
                    // Only the first call after leaving the shrinking range resets sizes; later
                    // calls return early.
                    if (fragment.appBarExpanded) {
                        return
                    }
                    fragment.appBarExpanded = true
                    params?.let { p ->
                        p.width = quickLinksSpecs.iconExpandedDimension
                        p.height = p.width
                        // The margin returns to zero so the full-size icon sits back at the top.
                        p.topMargin = 0
                    }
                    quickLinksList?.forEach { quickLinkView ->
                        quickLinkView.findViewById<StyledTintableImageView?>(R.id.quick_link_icon)
                            ?.layoutParams = params
                        quickLinkView.findViewById<TextView?>(R.id.quick_link_title)
                            ?.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                quickLinksSpecs.textExpandedDimension
                            )
                    }
                }
            }
        }
    }
}
