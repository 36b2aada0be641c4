package com.pelnenix.bearing.client.eventguide.guide.view

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout

/**
 * Observer for the collapsing toolbar in the EventGuide's AppBarLayout to turn on-and-off
 * scroll flags based on the contents of the RecyclerView contained within it.
 *
 * @param recyclerView to observe
 * @param collapsingToolbar to manage scroll flags
 */
internal class CollapsingToolbarObserver(
    private val recyclerView: RecyclerView?,
    private val collapsingToolbar: CollapsingToolbarLayout?
) : RecyclerView.AdapterDataObserver() {

    /**
     * Called on full data changes only; item range notifications do not pass through here.
     */
    override fun onChanged() {
        super.onChanged()
        if (recyclerView != null && collapsingToolbar != null) {
            // A missing adapter counts as empty.
            val count = recyclerView.adapter?.itemCount ?: 0
            val params = collapsingToolbar.layoutParams as AppBarLayout.LayoutParams
            // With no items the toolbar stops scrolling and collapsing; with items it scrolls and
            // exits until collapsed.
            params.scrollFlags = if (count != 0)
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
            else
                0
            // Reassigning the params makes the layout pick up the changed flags.
            collapsingToolbar.layoutParams = params
        }
    }
}
