/*
 * When a request completes, this rebuilds the ShareComment from the request context, inverts
 * flagIncludesYou and broadcasts it. The response in result is never read, so every completion
 * toggles the flag.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation

import com.pelnenix.bearing.client.eventguide.model.ShareComment
import com.pelnenix.bearing.net.httpclient.HttpDispatch
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.bearing.net.httpclient.JsonHttpResult

class ShareResultCallback : HttpDispatch.Callback() {

    override fun onComplete(details: HttpRequestDetails, result: JsonHttpResult, retried: Boolean) {
        val shareComment = ShareComment(details.context())
        shareComment.flagIncludesYou = !shareComment.flagIncludesYou
        broadcastShareCommentForFlagResult(shareComment)
    }
}
