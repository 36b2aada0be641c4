/*
 * Handles the response to a feed-item flag request. On the background thread it looks up the
 * FeedItem by the "oid" in the request context, stores the returned "flag" object on it and saves
 * it. The post-execute step then broadcasts the item, and the item field carries the result
 * between these two steps.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation

import com.pelnenix.bearing.client.model.FeedItem
import com.pelnenix.bearing.net.httpclient.AsyncDispatchCallback
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.bearing.net.httpclient.JsonHttpResult

class FlagResultCallback : AsyncDispatchCallback() {

    private var item: FeedItem? = null

    override fun onBackgroundComplete(details: HttpRequestDetails, result: JsonHttpResult) {
        val response = result.json
        val context = details.context()
        // If no item matches, item becomes null, so the flag and save lines and the later
        // broadcast are all skipped.
        item = FeedItem.findFirstByOid(context?.optString("oid"))

        item?.flag = response?.getJSONObject("flag")
        item?.save()
    }

    override fun onPostExecuteComplete(details: HttpRequestDetails, result: JsonHttpResult) {
        if (item?.`object` != null) {
            broadcastFeedItemForFlagResult(item)
        }
    }

    override fun onBackgroundError(details: HttpRequestDetails, errorResult: ErrorHttpResult) {
        // Flag errors are ignored
    }
}
