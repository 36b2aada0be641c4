/*
 * Keeps the selected event's secure-login access token fresh with one background loop on the IO
 * dispatcher. checkWhileOnline cancels the previous job and checks the gate in shouldCheckExpiry.
 * It then takes one of three paths: log out on an expired refresh token, sleep until
 * nextRefreshTime and call itself again, or post a refresh request and store the returned token.
 * suspend and resume only flip a flag that the gate reads, so a running delay is not interrupted
 * and the loop stops at its next call. The SupervisorJob keeps one failed check from cancelling
 * the shared scope.
 */
package com.pelnenix.bearing.client.account

import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONObject

object CheckAccessTokenExpiry : CoroutineScope by CoroutineScope(Dispatchers.IO) +
        SupervisorJob() + CoroutineName(CheckAccessTokenExpiry::class.java.simpleName) {

    private var job: Job? = null
    private var isSuspending = false

    /**
     * Keeps the secure login access token fresh for the selected event, refreshing it when it
     * has expired and scheduling the next check.
     */
    @JvmStatic
    fun checkWhileOnline() {
        // Cancelling first keeps at most one check job alive; when called from inside the loop it
        // cancels the finishing job just before a new one replaces it.
        job?.cancel()
        val event = Event.getSelectedEvent()
        val eventOid = event?.oid
        val isLoginRequired = event?.isLoginRequired ?: false
        // If any gate condition fails, the old job stays cancelled and nothing is rescheduled, so
        // a later call is needed to restart checking.
        if (!shouldCheckExpiry(eventOid)) {
            return
        }
        job = launch {
            // Without stored token info the job ends with no reschedule.
            val accessTokenInfo = User.getInstance().accessTokenInfo ?: return@launch
            if (accessTokenInfo.isRefreshTokenExpired) {
                AuthenticationHelper().logOutOfEvent(eventOid)
                if (eventOid != null) {
                    AuthenticationHelper.redirectToLoginPage(eventOid, null, isLoginRequired)
                }
                return@launch
            } else if (!accessTokenInfo.isAccessTokenExpired) {
                // Sleeping and then re-entering checkWhileOnline re-evaluates the gate each cycle,
                // so going offline or suspending ends the loop.
                delay(accessTokenInfo.nextRefreshTime)
                checkWhileOnline()
                return@launch
            } else {
                val client = CompassHttpClient.getInstance()
                val httpRequest = client.post(accessTokenInfo.refreshUrl, null, null as JSONObject?)
                httpRequest.headers()?.put("Refresh-Token", accessTokenInfo.refreshToken)
                // the token has to be refreshed before any other sync request
                httpRequest.setHighPriority()

                val httpResult = httpRequest.waitForResponse()
                val statusCode = httpResult.statusCode
                // Only a 201 with a JSON body counts as success; any status other than 201 or 401
                // ends the job without logging out or rescheduling.
                if (statusCode == 201 && httpResult is JsonHttpResult) {
                    val jsonStr = httpResult.json
                    if (jsonStr != null && eventOid?.isNotEmpty() == true) {
                        accessTokenInfo.setAccessToken(jsonStr.optString("accessToken"))
                        // optLong yields 0 when the key is missing.
                        accessTokenInfo.accessTokenExpiry = jsonStr.optLong("accessTokenExpiry")
                        User.getInstance().saveAccessTokenFromSecureLogin(accessTokenInfo, eventOid)
                        delay(accessTokenInfo.nextRefreshTime)
                        checkWhileOnline()
                    }
                } else if (statusCode == 401) {
                    AuthenticationHelper().logOutOfEvent(eventOid)
                    if (eventOid != null) {
                        AuthenticationHelper.redirectToLoginPage(eventOid, null, isLoginRequired)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun suspend() {
        isSuspending = true
    }

    @JvmStatic
    fun resume() {
        isSuspending = false
    }

    /**
     * Requires the secure_login_flow feature, no suspension, connectivity, an authenticated user
     * and a non-empty event oid.
     */
    fun shouldCheckExpiry(eventOid: String?): Boolean {
        return ApplicationSettings.isFeatureEnabled("secure_login_flow") &&
                !isSuspending && NetworkAvailabilityCheck.isOnline() && AuthenticationHelper.isAuthenticated() && !eventOid.isNullOrEmpty()
    }
}
