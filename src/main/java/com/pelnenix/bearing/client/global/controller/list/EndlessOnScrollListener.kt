package com.pelnenix.bearing.client.global.controller.list

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page ([onLoadMore]) once the last row comes into view, and tells when the
 * list's end comes into view ([onReachEnd]) or leaves it ([onLeaveEnd]). A request counts as
 * loading until the list grows or [resetLoadingState] is called.
 */
open class EndlessOnScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    private var loading = false
    private var previousTotal = 0
    private var atEnd = false

    open fun onLoadMore() {}

    open fun onReachEnd() {}

    open fun onLeaveEnd() {}

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val total = layoutManager.itemCount
        // Loading clears only when the count grows. A page that adds nothing keeps it set until
        // resetLoadingState.
        if (loading && total > previousTotal) {
            loading = false
        }
        // For example, with 20 rows and row 19 visible, one load is asked for. No further load
        // comes until the count passes 20.
        if (!loading && total > 0 && layoutManager.findLastVisibleItemPosition() >= total - 1) {
            loading = true
            previousTotal = total
            onLoadMore()
        }
        checkHasReachedEnd()
    }

    fun resetLoadingState() {
        loading = false
        // With previousTotal at 0, the next non-empty list counts as grown.
        previousTotal = 0
    }

    fun resetAtEnd() {
        atEnd = false
    }

    fun checkHasReachedEnd() {
        val total = layoutManager.itemCount
        // This check needs the last row completely visible, while onScrolled loads as soon as it
        // is partly visible.
        val isAtEnd = total > 0 && layoutManager.findLastCompletelyVisibleItemPosition() == total - 1
        // Each callback fires once per change, not on every scroll.
        if (isAtEnd && !atEnd) {
            atEnd = true
            onReachEnd()
        } else if (!isAtEnd && atEnd) {
            atEnd = false
            onLeaveEnd()
        }
    }
}
