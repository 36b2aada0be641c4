package com.pelnenix.bearing.client.eventguide.schedule

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.global.controller.BaseWebViewActivity
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger
import com.pelnenix.util.asSequence
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import java.net.URLEncoder
import java.nio.charset.Charset
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ExternalAppointmentWebViewActivity : BaseWebViewActivity(),
                                           CoroutineScope {

    /**
     * The Main dispatcher lets launched blocks touch the web view and finish the activity
     * directly. SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    private val scope: CoroutineScope =
        CoroutineScope(Dispatchers.Main) + SupervisorJob() + CoroutineName("ExternalAppointmentWebViewActivity")

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private var scheduleItemOid: String? = null

    override fun onStartup(bundle: Bundle?) {
        val event = bundle?.getParcelable<Event>("com.pelnenix.activeEvent")
        // Startup stops here when there is no bundle or the event has no oid; the event is only
        // checked, not used further.
        if (bundle == null || event?.oid.isNullOrEmpty()) return

        // Kept in a field because the completion handlers need it later to find the local schedule
        // item.
        scheduleItemOid = bundle.getString("oid")
        val endpointPathDirective: String = bundle.getString("directive", "external_form")

        // Get the url to launch
        // We generally supply two pieces of information along
        // directive - eg. "external_form": associated SchedulingUrl endpoint directive
        // scheduleItemOid - an optional schedule item to send along with the call
        startProgress()
        launch {
            // Build the url
            val postResult: HttpResult = withContext(Dispatchers.IO) {
                val builder = CompassUriBuilder(CompassUriBuilder.UrlType.V3_EXTERNAL_APPOINTMENT).apply {
                    scheduleItemOid?.takeIf { it.isNotEmpty() }?.let {
                        appendPath(it)
                    }
                    appendPath(endpointPathDirective)
                    appendQueryParameter("successUrl", "nx://done/succeeded")
                    appendQueryParameter("failureUrl", "nx://done/failed")
                    appendQueryParameter("cancelUrl", "nx://done/cancelled")
                }

                // Execute GET
                CompassHttpClient.getInstance()
                    .get(builder.toString(), null, null)
                    .waitForResponse()
            }

            // Progress ends before the result is checked, so it ends on both the success and the
            // error paths.
            finishProgress()

            if (postResult is JsonHttpResult && postResult.json != null) {
                try {
                    val json: JSONObject = postResult.json
                    val postUrl = json.getString("url")
                    // For example, the body {"a":"x y","b":null} becomes "a=x+y": null values are
                    // dropped and URLEncoder turns the space into "+". Values are encoded with the
                    // platform charset, but the joined string is sent as UTF-8 bytes.
                    val params = json.getJSONObject("body")
                        .asSequence()
                        .filterNot { (_, value) -> value == JSONObject.NULL }
                        .map { (key, value) -> "$key=${URLEncoder.encode(value.toString(), Charset.defaultCharset().name())}" }
                        .joinToString("&")
                    webView.postUrl(postUrl, params.toByteArray(Charset.forName("UTF-8")))
                } catch (e: Exception) {
                    // A missing "url" or "body" key throws a JSONException and ends up here.
                    CCLogger.error(TAG, "onStartup", "Error forming post body", e)
                    onErrorOccurred()
                }
            } else {
                // A result that is not JSON, or has no parsed JSON, backs out of the screen.
                onErrorOccurred()
            }
        }
    }

    @ExperimentalCoroutinesApi
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops a pending request or a completion coroutine that has not run
        // yet.
        cancel()
    }

    private fun onErrorOccurred() {
        onBackPressed()
    }

    override fun shouldInterceptUrl(url: String): Boolean {
        // Returning false lets the web view load all other URLs normally.
        if (!url.startsWith("nx://done/")) return false

        var result = Activity.RESULT_CANCELED

        var action: String? = null

        // Detect the finish and determine if it was success or cancelled
        if (url.contains("succeeded")) {
            result = Activity.RESULT_OK
            action = Uri.parse(url).getQueryParameter("action")
        } else if (url.endsWith("cancelled")) {
            result = Activity.RESULT_CANCELED
        } else if (url.endsWith("failed")) {
            result = RESULT_FAILED
        } else {
            // Any other done URL is not intercepted.
            return false
        }

        launch {
            // The Job returned for accept or remove is not awaited; the result is set and the
            // activity finishes right after the work is started.
            handleAction(action)

            // Set result and finish
            setResult(result)
            finish()
        }

        return true
    }

    private fun handleAction(action: String?) {
        // A "create", unknown or null action does nothing.
        when (action) {
            "create" -> {}// do nothing
            "update" -> showToast()
            "cancel" -> removeItem()
            "accept" -> acceptItem()
            "decline" -> removeItem()
        }
    }

    private fun showToast() {
        if (scheduleItemOid != null) {
            // The toast shows only when a schedule item oid was passed in.
            Toast.makeText(this, R.string.appointment_update_pending, Toast.LENGTH_LONG).show()
        }
    }

    private fun acceptItem(): Job? {
        return scheduleItemOid?.let {
            work("accept appointment work") {
                // Marks the user's own invitee on the local item as accepted. Nothing happens if
                // the item or the invitee is not found.
                SyncObject.findFirstByOid(ScheduleItem::class.java, it)?.getSelfScheduleItemInvitee { selfItem ->
                    selfItem?.saveWithState(ScheduleItemInvitee.State.ACCEPTED)
                }
            }
        }
    }

    private fun removeItem(): Job? {
        return scheduleItemOid?.let {
            work("remove appointment work") {
                // Deletes the local copy of the item, both for "cancel" and for "decline".
                SyncObject.findFirstByOid(ScheduleItem::class.java, it)?.delete()
            }
        }
    }

    companion object {
        private val TAG: String = ExternalAppointmentWebViewActivity::class.java.simpleName

        /**
         * RESULT_FIRST_USER lets the caller tell a failure apart from RESULT_OK and
         * RESULT_CANCELED.
         */
        private const val RESULT_FAILED: Int = Activity.RESULT_FIRST_USER
    }
}
