/*
 * Loads the viewable launch items once, on construction, and exposes them by position as list item
 * view models. The load runs on the IO dispatcher inside a scope bound to the main dispatcher,
 * then notifyChange makes data-bound views read the new list.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import androidx.databinding.BaseObservable

import com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel
import com.pelnenix.bearing.client.model.LaunchItem
import com.pelnenix.util.coroutines.Dispatchers

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuickLinksViewModel : BaseObservable(), CoroutineScope {
    private val job: CompletableJob = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private var data = emptyList<LaunchItem>()

    init {
        fetchData()
    }

    /**
     * Returns null for any position at or past the end, which covers every position until the load
     * finishes, since data starts empty.
     */
    fun getData(position: Int): MoreListItemViewModel? = if (data.size <= position) null else MoreListItemViewModel.newInstance(data[position])

    private fun fetchData() {
        launch {
            data = withContext(Dispatchers.IO) { LaunchItem.getAllViewableItems() }
            notifyChange()
        }
    }
}
