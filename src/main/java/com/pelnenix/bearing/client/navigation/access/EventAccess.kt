package com.pelnenix.bearing.client.navigation.access

import android.content.Context
import android.content.Intent

import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * A collection of utility or static methods related to event access.
 */

/**
 * Check if the given password is valid and grant the user access to this event, executing the
 * callback when complete.  Acts as an entry point for both download events and open events to
 * ensure the download or open request is sent correctly.
 *
 * @param context The context to use
 * @param password The password to check with
 * @param lightWeightEvent The {@link com.pelnenix.bearing.client.model.LightWeightEvent} to download
 * @param isDownloaded Is the event already downloaded?
 * @param coroutineScope The coroutine scope to launch the network request in.
 * @param passwordDelegate Callback for actions during the password check.
 */
fun checkEventPassword(
        context: Context,
        password: String?,
        lightWeightEvent: LightWeightEvent,
        isDownloaded: Boolean,
        coroutineScope: CoroutineScope,
        passwordDelegate: CheckPasswordDelegate) {

    // Progress starts before the launch, so it shows even while the coroutine waits to be
    // dispatched.
    passwordDelegate.startProgress()

    coroutineScope.launch {
        val (result, isAuthenticationRequired) = withContext(Dispatchers.IO) {
            // The URI is built for the event's own data center, not the current default host.
            val uri = HostProviderManager.usingDataCenter(lightWeightEvent.dataCenter) {
                CompassUriBuilder(CompassUriBuilder.UrlType.V3_CHECK_EVENT_ACCESS, lightWeightEvent.oid).toString()
            }

            val json = JSONObject().apply {
                put("short_code", password)
            }

            // The request blocks until the response arrives, which is why it runs on the IO
            // dispatcher.
            val result = CompassHttpClient.getInstance().post(uri, json, null).waitForResponse()

            // This is read after the password check, so it reflects the login state at that point.
            val isAuthenticationRequired = lightWeightEvent.isLoginRequired &&
                    !User.getInstance().isAuthenticatedInEvent(lightWeightEvent.oid)

            Pair(result, isAuthenticationRequired)
        }

        // Progress stops before the result is handled, on every path, including errors.
        passwordDelegate.stopProgress()

        when (result) {
            is JsonHttpResult -> {
                // A valid password alone is not enough when login is required; the password is
                // passed on to the login redirect.
                if (isAuthenticationRequired) {
                    // Open the login webpage
                    AuthenticationHelper.redirectToLoginPage(
                            lightWeightEvent.oid, password, null, lightWeightEvent.isLoginRequired
                    )
                } else {
                    // The secret is null when the response has no JSON body.
                    val eventSecret = result.json?.optString("event_secret")

                    // Already downloaded events are opened directly, without sending the password
                    // again.
                    val intent = if (isDownloaded) {
                        openEventIntent(context, lightWeightEvent, eventSecret)
                    } else {
                        downloadEventIntent(context, lightWeightEvent, password, eventSecret, passwordDelegate.metricContext)
                    }

                    passwordDelegate.onSucess(intent)
                }
            }
            is ErrorHttpResult -> passwordDelegate.onError(result)
        }
    }
}

/**
 * Download the event with id using the supplied event secret and optional password.
 *
 * @param context The context to use
 * @param lightWeightEvent the {@link com.pelnenix.bearing.client.model.LightWeightEvent} to download
 * @param shortCode the password that may be required (optional)
 * @param eventSecret the current event secret, empty if not yet available
 * @return Returns the intent for downloading the event
 */
fun downloadEventIntent(
        context: Context,
        lightWeightEvent: LightWeightEvent,
        shortCode: String?,
        eventSecret: String?,
        metricContext: TrackedParameterContext?
): Intent {
    // Directory URLs are rewritten to the v2 event directory endpoint; URLs without the old path
    // stay unchanged.
    val urlWithV2EventDir = lightWeightEvent.directoryInfoUrl.replace(
            "api/client/event_directory", "api/client/v2/event_directory"
    )

    val downloadUriBuilder = CompassUriBuilder(urlWithV2EventDir)

    // The secret is appended only when it is non-empty, so a missing secret adds no parameter.
    eventSecret?.takeIf { it.isNotEmpty() }?.let {
        downloadUriBuilder.appendQueryParameter("event_secret", it)
    }

    // Unlike the secret, the short code is always appended, even when it is null.
    downloadUriBuilder.appendQueryParameter("short_code", shortCode)

    val downloadRequest = EventDownloadRequest.Builder(lightWeightEvent.oid).apply {
        directoryInfoUrl(downloadUriBuilder.toString())
        eventJSON(lightWeightEvent.eventJson)
        // prepare-event task
        taskType(3)
    }.build()

    return EventDownloadingActivity.buildEventDownloadingIntent(context, downloadRequest, metricContext)
}

/**
 * Open the event with id using the supplied event secret.
 *
 * @param context The context to use
 * @param lightWeightEvent The {@link com.pelnenix.bearing.client.model.LightWeightEvent} to open
 * @param eventSecret The current event secret, empty if not yet available
 * @return Returns the intent for opening the event
 */
fun openEventIntent(context: Context?, lightWeightEvent: LightWeightEvent, eventSecret: String?): Intent =
        EventOpeningActivity.buildEventOpeningIntent(
                context, lightWeightEvent.oid, lightWeightEvent.name, eventSecret
        )
