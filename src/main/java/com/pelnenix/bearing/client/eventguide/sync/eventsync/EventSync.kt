package com.pelnenix.bearing.client.eventguide.sync.eventsync

import android.os.Messenger
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.AppSetting
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.OpenedEvent
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.db.AppContentProvider
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.work
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException

/**
 * This class takes care of downsyncing the event schema of the selected event.
 */
class EventSync(private val interrupt: AtomicBoolean) : ISyncTask {
    internal var replyTo: Messenger? = null

    /**
     * Syncs the event schema for the selected event.  This sync is a regular online api call.
     *
     * {@inheritDoc}
     */
    @Throws(InterruptedException::class)
    override fun sync() {
        sync(null)
    }

    @Throws(InterruptedException::class)
    override fun sync(replyTo: Messenger?) {
        // Stored in the field because syncPreviewEvent and updateEvent read this.replyTo, not the
        // parameter.
        this.replyTo = replyTo

        val selectedEvent = Event.getSelectedEvent()
        if (selectedEvent == null) {
            // With no selected event nothing is fetched, but replyTo still gets the done message,
            // as on every other path.
            SyncTaskHelper.sendDoneMessage(this, replyTo)
        } else {
            if (selectedEvent.isPreview) {
                syncPreviewEvent(selectedEvent)
            } else {
                syncEvent(selectedEvent)
            }
        }

        // Runs once the branch above returns and throws InterruptedException if interrupt() was
        // called by then.
        checkInterrupt()
    }

    override fun interrupt() {
        // The flag is shared through the constructor and never reset here, so once set every later
        // checkInterrupt throws.
        interrupt.set(true)
    }

    /**
     * Creates the url builder with the appropriate url for an event api call and the oid of the event in question.
     *
     * @return The url builder with the url and oid segments needed for event calls.
     */
    private fun getEventSyncUrlBuilder(event: Event): CompassUriBuilder {
        val builder = CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL)
        builder.appendPath(event.oid)
        // The URL becomes the event fetch URL plus "/<oid>?timeframe=timeline"; a preview sync
        // then adds "&preview=preview".
        builder.appendQueryParameter("timeframe", "timeline")
        return builder
    }

    /**
     * Syncs event details for a preview event.
     *
     * @param previewEvent The preview event for which to sync.
     */
    private fun syncPreviewEvent(previewEvent: Event) {
        // If the user isn't able to preview, return early.
        if (!User.getInstance().canPreviewEvents()) {
            // Without preview rights nothing is fetched, but the done message is still sent.
            SyncTaskHelper.sendDoneMessage(this, replyTo)
            return
        }
        val previewUrlBuilder = getEventSyncUrlBuilder(previewEvent)
        previewUrlBuilder.appendQueryParameter("preview", "preview")

        val previewSyncUrl = previewUrlBuilder.toString()
        // The app access token goes out as the Access-Token header; with no token info nothing is
        // added.
        val accessToken = User.getInstance().appAccessTokenInfo
        updateEvent(previewSyncUrl, "has_hidden_events_in_preview", accessToken?.accessToken)
    }

    /**
     * Syncs event details for a public event.
     *
     * @param publicEvent The public event for which to sync.
     */
    private fun syncEvent(publicEvent: Event) {
        // The API call to sync a public event.
        val eventSyncUrl = getEventSyncUrlBuilder(publicEvent).toString()
        // Public and preview results save the hidden-events flag under different setting keys.
        updateEvent(eventSyncUrl, "has_hidden_events_in_public")
    }

    /**
     * Updates on event schema for the given url.
     *
     * @param url The url to the desired event.
     */
    private fun updateEvent(
        url: String,
        appSettingKey : String,
        alternateAccessToken: String? = null
    ) {
        work(::updateEvent.name) {
            val client = CompassHttpClient.getInstance()
            val request = client.get(url, null, null)
            if (alternateAccessToken != null) {
                // If headers() returns null, the request is sent without this header.
                request.headers()?.put("Access-Token", alternateAccessToken)
            }

            when (val result = request.waitForResponse()) {
                is JsonHttpResult -> {
                    try {
                        // A missing "event" key throws JSONException, which is caught below, so
                        // nothing is saved.
                        val eventJson = result.json?.getJSONObject("event")
                        OpenedEvent(eventJson).save()
                        val newEvent = Event.fromJSON(eventJson)
                        newEvent.updatedBy = "S"

                        // optString returns "" when "has_hidden_events" is absent, so an empty
                        // value is saved.
                        AppSetting.saveSettingValueForName(result.json?.optString("has_hidden_events"), appSettingKey)

                        // Save and notify only when the selected event changed; otherwise the
                        // stored row and observers stay as they were.
                        val wasEventUpdated = Event.updateSelectedEvent(newEvent)

                        if (wasEventUpdated) {
                            newEvent.save()
                            val eventUri = AppContentProvider.getEventUri(newEvent)
                            ApplicationDelegate.getContext().contentResolver.notifyChange(eventUri, null)
                        }
                    } catch (se: JSONException) {
                        CCLogger.error(TAG, ::updateEvent.name, "Error converting json to event object - $result", se)
                    }

                }
                is ErrorHttpResult -> {
                    // Errors are only logged. Result types other than these two are ignored.
                    CCLogger.error(
                        TAG, ::updateEvent.name,
                        "Authentication failure updating headers for access token",
                        result.error.exception
                    )
                }
            }

            // Sent after any result is handled, including errors and caught JSON failures.
            SyncTaskHelper.sendDoneMessage(this@EventSync, replyTo)
        }
    }

    /**
     * Will be able to check if a stop was requested and throw an exception to halt the sync call
     * wherever desired.
     */
    @Throws(InterruptedException::class)
    fun checkInterrupt() {
        if (interrupt.get()) {
            throw InterruptedException()
        }
    }

    companion object {
        // Tag for logging.
        internal val TAG = "EventSync"
    }
}
