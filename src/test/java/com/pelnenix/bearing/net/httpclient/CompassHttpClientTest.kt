/*
 * Checks CompassHttpClient against a local server loaded from a JSON data file, started before and
 * stopped after each test. A refused request comes back as an ErrorHttpResult carrying the
 * server's hub error code and message. With no active network, a request fails with status 0 and
 * DEVICE_OFFLINE. A retryable request made offline is stored in HttpRetryContentProvider under its
 * event. It is sent once a connectivity broadcast reports a network again.
 */
package com.pelnenix.bearing.net.httpclient

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.CompassUriBuilder.UrlType
import com.pelnenix.bearing.client.global.service.HubError.HubErrorCode
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.User
import com.pelnenix.stubs.server.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class CompassHttpClientTest {

    private lateinit var server: StandInServer
    private val context: Context = RuntimeEnvironment.getApplication()
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Before
    fun startServer() {
        server = StandInServer.startForApp("stubs/server/data.json")
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * The directory list URL for the given window, with agent=android appended.
     */
    private fun directory(window: String) = CompassUriBuilder(UrlType.V3_EVENT_LIST_DIRECTORY)
        .appendQueryParameter("agent", "android").appendQueryParameter("window", window).toString()

    @Test
    fun serverRefusalsReachTheCallerAsErrorsWithTheirHubError() {
        // An empty short_code for an event oid the server does not know is refused with
        // ITEM_NOT_FOUND.
        val unknown = CompassHttpClient.getInstance().post(CompassUriBuilder(UrlType.V3_CHECK_EVENT_ACCESS, "ev-none").toString(),
            JSONObject().put("short_code", ""), null).waitForResponse()
        assertEquals(HubErrorCode.ITEM_NOT_FOUND, (unknown as ErrorHttpResult).error.statusCode)

        val note = CompassHttpClient.getInstance().post(CompassUriBuilder(UrlType.V3_NOTES_URL, "ev-harbour-summit").toString(),
            JSONObject().put("note", JSONObject().put("text", "hi")), null)
        // Headers can still be changed after the request is built and before waitForResponse. Here
        // an old token replaces whatever token the client would send.
        note.headers()["Access-Token"] = "token-bob-old"
        val expired = note.waitForResponse() as ErrorHttpResult
        assertEquals(HubErrorCode.UNAUTHORIZED_REQUEST, expired.error.statusCode)
        // The server's message text arrives unchanged as hubErrorMessage.
        assertEquals("The access token has expired", expired.error.hubErrorMessage)
    }

    @Test
    fun requestWhileOfflineFailsAsOfflineWithoutBeingSent() {
        // A null active network is what the client reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val result = CompassHttpClient.getInstance().get(directory("current"), null, null).waitForResponse() as ErrorHttpResult
        // The HTTP status stays 0 because the request was never sent, and the reason is carried in
        // the hub error code.
        assertEquals(0, result.statusCode)
        assertEquals(HubErrorCode.DEVICE_OFFLINE, result.error.statusCode)
    }

    @Test
    fun retryableRequestMadeOfflineIsKeptAndSentWhenBackOnline() {
        // Counts the notes of the first event in the server's data, treating a missing array as 0.
        val notes = { server.data().getJSONArray("events").getJSONObject(0).optJSONArray("notes")?.length() ?: 0 }
        // Counts the requests kept for retry under ev-harbour-summit.
        val kept = { context.contentResolver.query(HttpRetryContentProvider.getUri("ev-harbour-summit").build(), null, null, null, null)!!.use { it.count } }
        User.getInstance().setAppAccessTokenInfo(AccessTokenInfo(JSONObject().put("access_token", "token-ada")))
        shadowOf(connectivity).setActiveNetworkInfo(null)
        CompassHttpClient.getInstance().post(CompassUriBuilder(UrlType.V3_NOTES_URL, "ev-harbour-summit").toString(),
            JSONObject().put("note", JSONObject().put("oid", "note-1").put("text", "offline")), null).apply {
            // The request is marked retryable under the event's oid before dispatch, so it can be
            // kept when it cannot be sent.
            retryable("ev-harbour-summit")
            dispatch(null)
        }
        // The request is stored later, so the test polls for the kept row, and the server must not
        // have the note yet.
        waitFor { kept() == 1 }
        assertEquals(0, notes())

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The broadcast follows the restored Wi-Fi network. After it, the kept request is sent,
        // the store empties and the note reaches the server.
        context.sendBroadcast(android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor { kept() == 0 }
        assertEquals(1, notes())
    }
}
