/*
 * Reports the result of a shares post through a new SocialPostCallback, built with the hadPhoto
 * flag read from the request context (false when there is no context). Success passes the status
 * code, an empty HttpHeaders and the result, and failure passes the error. Both paths act only
 * when retried is false.
 */
package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.socialsharing.callbacks.SocialPostCallback
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpDispatch
import com.pelnenix.bearing.net.httpclient.HttpHeaders
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.bearing.net.httpclient.JsonHttpResult

class SharesHubHandlerCallback : HttpDispatch.Callback() {
    override fun onComplete(details: HttpRequestDetails, result: JsonHttpResult, retried: Boolean) {
        if (!retried) {
            val hadPhoto = details.context()?.getBoolean("hadPhoto") ?: false
            SocialPostCallback(hadPhoto)
                .didFinishRequest(result.statusCode, HttpHeaders(), result)
        }
    }

    override fun onError(details: HttpRequestDetails, result: ErrorHttpResult, retried: Boolean) {
        if (!retried) {
            val hadPhoto = details.context()?.getBoolean("hadPhoto") ?: false
            SocialPostCallback(hadPhoto)
                .didFinishWithError(result.error)
        }
    }
}
