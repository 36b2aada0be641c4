/*
 * Fetches pages of share comments and keeps the paging links from the last parsed page. A caller
 * fetches one URL, then asks hasNext() and getNext() for the URL to pass to the next fetchComments
 * call. hubError holds the error from a fetch that returned an error result, and a JSON result
 * clears it.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models

import android.text.TextUtils

import androidx.annotation.WorkerThread

import com.android.volley.NoConnectionError
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel
import com.pelnenix.bearing.client.eventguide.model.ShareComment
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.exception.CommentServerException

import java.util.ArrayList
import java.util.concurrent.TimeoutException

import org.json.JSONException
import org.json.JSONObject

class CommentListModel {

    private var links: JSONObject? = null
    var hubError: HubError? = null
        private set

    fun setLinks(links: JSONObject?) {
        this.links = links
    }

    fun getNext(): String? {
        return if (hasNext()) links?.optString("next") else null
    }

    @WorkerThread
    @Throws(CommentServerException::class, NoConnectionError::class)
    fun fetchComments(url: String, valuesModel: CommentValuesModel?): ArrayList<ShareComment> {
        // Both guards run before any network call: a missing feed item object or an empty url
        // throws CommentServerException at once.
        valuesModel?.getFeedItem()?.`object` ?: throw CommentServerException()
        if (url.isEmpty()) throw CommentServerException()
        // This call blocks until the response arrives, which is why the method is marked for a
        // worker thread.
        val result = CompassHttpClient.getInstance().get(url, null, null).waitForResponse()
        val error = result is ErrorHttpResult
        // Connection failures and timeouts are rethrown as NoConnectionError and never reach the
        // status-code check.
        if (error && (result as ErrorHttpResult).error.exception?.let { it is NoConnectionError || it is TimeoutException } == true) throw NoConnectionError(result.error.exception)

        val statusCode = result.statusCode
        // These three status codes throw with the code attached. Any other status falls through
        // and an empty or parsed list is returned.
        if (statusCode == 404 || statusCode == 500 || statusCode == 501) {
            throw CommentServerException(statusCode)
        }
        val comments = arrayListOf<ShareComment>()
        hubError = when {
            error -> (result as ErrorHttpResult).error
            result is JsonHttpResult -> {
                try {
                    val json = result.json
                    // A JSONException is swallowed, so a bad entry stops parsing and only the
                    // comments added before it are returned. links is replaced only when "data"
                    // exists.
                    if (json != null && json.has("data")) {
                        val dataJson = json.getJSONArray("data")
                        (0 until dataJson.length()).forEach { i ->
                            val entryJson = dataJson.getJSONObject(i)
                            comments.add(ShareComment(entryJson))
                        }
                        links = if (json.has("links")) json.getJSONObject("links") else null
                    }
                } catch (e: JSONException) {
                }
                null
            }
            else -> throw NoWhenBranchMatchedException()
        }
        return comments
    }

    fun hasNext(): Boolean {
        // optString gives an empty string when "next" is missing, so links {"next":"u2"} gives
        // true, while {} or null links give false.
        return links?.let { TextUtils.isEmpty(it.optString("next")).not() } ?: false
    }
}
