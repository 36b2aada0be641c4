package com.pelnenix.bearing.net.httpclient

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.CompassUriBuilder.UrlType
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.bearing.client.global.service.HubError.HubErrorCode
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.User
import com.pelnenix.stubs.server.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    private fun directory(window: String) = CompassUriBuilder(UrlType.V3_EVENT_LIST_DIRECTORY)
        .appendQueryParameter("agent", "android").appendQueryParameter("window", window).toString()

    private fun names(result: HttpResult): List<String> {
        val events = (result as JsonHttpResult).json!!.getJSONArray("data")
        return (0 until events.length()).map { events.getJSONObject(it).getString("name") }
    }

    @Test
    fun directoryRequestComesBackWithTheEventsOfTheWindowAndDataCenter() {
        val current = CompassHttpClient.getInstance().get(directory("current"), null, null).waitForResponse()
        assertEquals(200, current.statusCode)
        assertEquals(listOf("Harbour Tech Summit", "Board Retreat", "Spring Design Expo", "Partner Day"), names(current))

        val currentInEu = HostProviderManager.usingDataCenter("eu") { directory("current") }
        assertEquals(listOf("Nordic Data Forum"), names(CompassHttpClient.getInstance().get(currentInEu, null, null).waitForResponse()))
    }

    @Test
    fun serverRefusalsReachTheCallerAsErrorsWithTheirHubError() {
        val access = { oid: String, code: String ->
            CompassHttpClient.getInstance().post(CompassUriBuilder(UrlType.V3_CHECK_EVENT_ACCESS, oid).toString(),
                JSONObject().put("short_code", code), null).waitForResponse()
        }
        val wrongCode = access("ev-board-retreat", "WRONG") as ErrorHttpResult
        assertEquals(403, wrongCode.statusCode)
        assertEquals(HubErrorCode.UNAUTHORIZED_REQUEST, wrongCode.error.statusCode)
        assertEquals("The event code is not correct", wrongCode.error.hubErrorMessage)
        assertEquals("secret-board", (access("ev-board-retreat", "board42") as JsonHttpResult).json!!.getString("event_secret"))
        assertEquals(HubErrorCode.ITEM_NOT_FOUND, (access("ev-none", "") as ErrorHttpResult).error.statusCode)

        val note = CompassHttpClient.getInstance().post(CompassUriBuilder(UrlType.V3_NOTES_URL, "ev-harbour-summit").toString(),
            JSONObject().put("note", JSONObject().put("text", "hi")), null)
        note.headers()["Access-Token"] = "token-bob-old"
        val expired = note.waitForResponse() as ErrorHttpResult
        assertEquals(HubErrorCode.UNAUTHORIZED_REQUEST, expired.error.statusCode)
        assertEquals("The access token has expired", expired.error.hubErrorMessage)
    }

    @Test
    fun requestWhileOfflineFailsAsOfflineWithoutBeingSent() {
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val result = CompassHttpClient.getInstance().get(directory("current"), null, null).waitForResponse() as ErrorHttpResult
        assertEquals(0, result.statusCode)
        assertEquals(HubErrorCode.DEVICE_OFFLINE, result.error.statusCode)
    }

    @Test
    fun retryableRequestMadeOfflineIsKeptAndSentWhenBackOnline() {
        val notes = { server.data().getJSONArray("events").getJSONObject(0).optJSONArray("notes")?.length() ?: 0 }
        val kept = { context.contentResolver.query(HttpRetryContentProvider.getUri("ev-harbour-summit").build(), null, null, null, null)!!.use { it.count } }
        User.getInstance().setAppAccessTokenInfo(AccessTokenInfo(JSONObject().put("access_token", "token-ada")))
        shadowOf(connectivity).setActiveNetworkInfo(null)
        CompassHttpClient.getInstance().post(CompassUriBuilder(UrlType.V3_NOTES_URL, "ev-harbour-summit").toString(),
            JSONObject().put("note", JSONObject().put("oid", "note-1").put("text", "offline")), null).apply {
            retryable("ev-harbour-summit")
            dispatch(null)
        }
        waitFor { kept() == 1 }
        assertEquals(0, notes())

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        context.sendBroadcast(android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor { kept() == 0 }
        assertEquals(1, notes())
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
