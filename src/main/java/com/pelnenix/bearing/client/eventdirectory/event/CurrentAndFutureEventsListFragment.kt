/*
 * Lists current and upcoming events by giving BaseEventListFragment its loader id, a metrics
 * context and a CurrentAndFutureEventsListAsyncTaskLoader built from firstPageUrl. A non-empty
 * query switches the metrics context to search and adds search parameters to the URL.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import androidx.loader.content.Loader
import com.pelnenix.bearing.R
import com.pelnenix.util.analytics.TrackedParameterContext
import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * An event list containing events that are current or in the future.
 */
@ExperimentalCoroutinesApi
class CurrentAndFutureEventsListFragment : BaseEventListFragment() {
    override val loaderId: Int get() {
        return R.id.cc_ed_current_and_future_loader
    }

    override val metricContext: TrackedParameterContext
        get() = if (!query.isNullOrEmpty())
            TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH
        else
            TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE

    protected override fun createLoader(): Loader<List<Any?>> {
        return CurrentAndFutureEventsListAsyncTaskLoader(context, firstPageUrl)
    }

    val firstPageUrl: String
        get() {
            val uriBuilder = baseEventDirectoryUrl
            // For query "abc" the URL gains hidden=true and search=abc before window=current; a
            // null or empty query adds only the window.
            if (!query.isNullOrEmpty()) {
                uriBuilder.appendQueryParameter("hidden", "true")
                uriBuilder.appendQueryParameter("search", query)
            }
            uriBuilder.appendQueryParameter("window", "current")

            return uriBuilder.toString()
        }
}
