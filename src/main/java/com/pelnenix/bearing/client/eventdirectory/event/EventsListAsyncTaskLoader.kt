package com.pelnenix.bearing.client.eventdirectory.event

import android.content.Context
import androidx.loader.content.AsyncTaskLoader
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.JsonHttpResult

/**
 * Loads the event directory's events from [firstPageUrl], one page at a time: each result holds
 * the events of every page loaded so far, and null when a page could not be loaded. The reply
 * gives the page's events in "data" and the next page's URL, if any, in "links.next".
 */
abstract class EventsListAsyncTaskLoader(context: Context?, private val firstPageUrl: String) : AsyncTaskLoader<List<Any?>>(context!!) {

    /**
     * Holds the events of every page loaded since the last reset.
     */
    private var events: List<Any?>? = null
    @Volatile
    private var pageUrl: String = firstPageUrl
    @Volatile
    private var nextPageUrl: String? = null
    @Volatile
    private var loading = false

    fun hasMore(): Boolean = nextPageUrl != null

    /** Loads the next page, unless there is none or a page is loading. */
    fun loadNextPage() {
        val next = nextPageUrl
        // The loading flag stops a second call during a load from moving pageUrl and skipping a
        // page.
        if (next != null && !loading) {
            pageUrl = next
            forceLoad()
        }
    }

    override fun onStartLoading() {
        events?.let { deliverResult(it) }
        // Delivers the cached events at once and reloads only on first start or after a content
        // change.
        if (events == null || takeContentChanged()) forceLoad()
    }

    override fun onForceLoad() {
        loading = true
        super.onForceLoad()
    }

    override fun loadInBackground(): List<Any?>? {
        val url = pageUrl
        // The first page starts the list afresh; each later page is appended to the pages already
        // loaded.
        val previous = if (url == firstPageUrl) emptyList() else events.orEmpty()
        val json = (CompassHttpClient.getInstance().get(url, null, null).waitForResponse() as? JsonHttpResult)?.json
            ?: return null
        // A missing or empty "next" marks the last page.
        nextPageUrl = json.optJSONObject("links")?.optString("next")?.ifEmpty { null }
        val page = json.optJSONArray("data")
        return previous + (0 until (page?.length() ?: 0)).map { LightWeightEvent(page!!.getJSONObject(it)) }
    }

    override fun deliverResult(data: List<Any?>?) {
        loading = false
        // A failed page (null) keeps the events already loaded.
        if (data != null) events = data
        if (isStarted) super.deliverResult(data)
    }

    override fun onCanceled(data: List<Any?>?) {
        loading = false
    }

    override fun onStopLoading() {
        cancelLoad()
    }

    /**
     * After a reset, the next load starts again from the first page.
     */
    override fun onReset() {
        onStopLoading()
        events = null
        pageUrl = firstPageUrl
        nextPageUrl = null
    }
}
