/*
 * Posts a question, wrapped by buildJSONBody, to the given URL through the shared HTTP client and
 * returns the response result.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa

import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpResult

internal suspend fun postLiveQAQuestion(url: String, question: String): HttpResult {
    val client: CompassHttpClient = CompassHttpClient.getInstance()
    val request = client.post(url, buildJSONBody(question), null)
    return request.waitForResponse()
}
