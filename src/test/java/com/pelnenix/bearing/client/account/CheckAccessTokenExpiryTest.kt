package com.pelnenix.bearing.client.account

import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.stubs.server.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckAccessTokenExpiryTest {

    private lateinit var server: StandInServer
    private val eventOid = "ev-harbour-summit"

    @Before
    fun signIn() {
        server = StandInServer.startForApp("stubs/server/data.json")
        // Login is required for this event, so losing the token ends its authentication.
        val event = Event.fromJSON(JSONObject("""{"oid":"$eventOid","is_login_required":true}""")).apply { save() }
        Event.setSelectedEvent(event)
    }

    @After
    fun stopServer() {
        // Suspended before the server stops, so no check reaches a stopped server.
        CheckAccessTokenExpiry.suspend()
        server.stop()
    }

    /** A token of the selected event whose access part runs out in a minute, within the refresh threshold. */
    private fun storeToken(refreshToken: String) {
        val now = System.currentTimeMillis()
        // The access token expires in 60,000 ms (one minute) and the refresh token in 86,400,000
        // ms (one day). The refresh URL points at this test's server port.
        User.getInstance().saveAccessTokenFromSecureLogin(AccessTokenInfo(JSONObject()
            .put("access_token", "old").put("accessTokenExpiry", now + 60_000)
            .put("refresh_token", refreshToken).put("refreshTokenExpiry", now + 86_400_000)
            .put("refreshURL", "http://127.0.0.1:${server.port()}/api/client/v3/token/refresh")), eventOid)
        // Resumed only after a token is stored, so the next check has one to examine.
        CheckAccessTokenExpiry.resume()
    }

    @Test
    fun refreshBeforeExpiryStoresTheNewToken() {
        storeToken("refresh-ada")
        CheckAccessTokenExpiry.checkWhileOnline()

        waitFor { User.getInstance().accessToken != "old" }
        val info = User.getInstance().accessTokenInfo!!
        // The new token is expected to be the one the server holds for its first user.
        assertEquals(server.data().getJSONArray("users").getJSONObject(0).getString("access_token"), info.accessToken)
        assertFalse(info.isAccessTokenExpired)
        assertTrue(User.getInstance().isAuthenticatedInEvent(eventOid))
    }

    @Test
    fun refusedRefreshLogsTheUserOutOfTheEvent() {
        // A refresh token that the server is expected to refuse.
        storeToken("refresh-bob")
        CheckAccessTokenExpiry.checkWhileOnline()

        waitFor { !User.getInstance().isAuthenticatedInEvent(eventOid) }
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        // The started activity's data is expected to mention login.
        val login = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertTrue(login.data.toString().contains("login"))
    }

    @Test
    fun anExpiredRefreshTokenLogsOutWithoutAskingTheServer() {
        val now = System.currentTimeMillis()
        // Both parts have expired: access a minute ago and refresh 1 ms ago.
        User.getInstance().saveAccessTokenFromSecureLogin(AccessTokenInfo(JSONObject()
            .put("access_token", "old").put("accessTokenExpiry", now - 60_000)
            .put("refresh_token", "refresh-ada").put("refreshTokenExpiry", now - 1)
            .put("refreshURL", "http://127.0.0.1:${server.port()}/api/client/v3/token/refresh")), eventOid)
        CheckAccessTokenExpiry.resume()
        CheckAccessTokenExpiry.checkWhileOnline()

        waitFor { !User.getInstance().isAuthenticatedInEvent(eventOid) }
        // The server's token is still "token-ada", which the test takes as the sign that no
        // refresh was made.
        assertEquals("token-ada", server.data().getJSONArray("users").getJSONObject(0).getString("access_token"))
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
    }
}
