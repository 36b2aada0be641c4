package com.pelnenix.bearing.client.util

/**
 * A RecyclerView adapter that takes its rows and changed positions from data binding
 * (BindingAdapters "data" and "changedPositions").
 */
interface BindableAdapter {
    /**
     * Data binding calls these whenever the bound list or position set changes.
     */
    fun <T : Any> setData(data: List<T>)
    fun <T : Any> notifyItemsChanged(positions: Set<T>)
}
