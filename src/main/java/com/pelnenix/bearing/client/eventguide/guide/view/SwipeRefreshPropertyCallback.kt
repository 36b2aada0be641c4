/*
 * Mirrors an ObservableBoolean onto a SwipeRefreshLayout spinner. Any property change, whatever
 * its id, queues work on Dispatchers.Main that reads the current value when it runs and sets
 * isRefreshing from it.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import androidx.databinding.Observable
import androidx.databinding.ObservableBoolean
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work

internal class SwipeRefreshPropertyCallback(
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val observable: ObservableBoolean
) : Observable.OnPropertyChangedCallback() {

    override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
        work("swipe refresh progress spinner update", Dispatchers.Main) {
            swipeRefreshLayout.isRefreshing = observable.get()
        }
    }
}
