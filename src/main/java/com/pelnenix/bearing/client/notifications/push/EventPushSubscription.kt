package com.pelnenix.bearing.client.notifications.push

import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import org.json.JSONObject

/**
 * The device's subscription to the pushes of the user's events: the web API keeps the device's
 * token (for the signed-in user, when there is one).
 */
class EventPushSubscription {

    /** Sends [token] to the web API; blocks, so it runs off the main thread. True when it was kept. */
    fun subscribe(token: String): Boolean {
        val url = CompassUriBuilder(HostProviderManager.baseUrl()).appendEncodedPath("api/client/v3/push_subscriptions").toString()
        val body = JSONObject().put("token", token).put("platform", "android")
        // Any result other than a JSON one counts as not kept.
        return CompassHttpClient.getInstance().post(url, body, null).waitForResponse() is JsonHttpResult
    }
}
