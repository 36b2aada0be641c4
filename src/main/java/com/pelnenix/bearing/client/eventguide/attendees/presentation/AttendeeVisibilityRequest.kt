/*
 * Sends a PATCH that sets whether an attendee profile appears in an event's attendee list. It then
 * copies the server's answer into the locally stored Attendee and notifies observers of that
 * event's attendees URI. The callback gets onRequestStart before the request, then onRequestFailed
 * or onRequestSucceeded once the IO work returns inside the launched coroutine. The companion
 * entry point runs the request inside a work block and always asks for the profile to be shown.
 */
package com.pelnenix.bearing.client.eventguide.attendees.presentation

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class AttendeeVisibilityRequest(
    private val eventOid: String,
    private val callback: IAttendeeVisibilityCallback?
) {

    interface IAttendeeVisibilityCallback {
        fun onRequestStart()

        fun onRequestSucceeded()

        fun onRequestFailed()
    }

    val attendeeVisibilityUrl: CompassUriBuilder
        get() = CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_VISIBILITY)

    fun toggleShowOnAttendeeList(show: Boolean, coroutineScope: CoroutineScope) {
        // An empty event oid returns before any callback fires, so the caller hears neither start
        // nor end.
        if (eventOid.isEmpty()) return
        callback?.onRequestStart()
        coroutineScope.launch {
            val result = withContext(Dispatchers.IO) {
                val response = CompassHttpClient.getInstance().patch(
                    attendeeVisibilityUrl.toString(),
                    JSONObject().apply {
                        put("profile", JSONObject().apply {
                            put("visible", show)
                        })
                    },
                    null
                ).waitForResponse() as? JsonHttpResult ?: return@withContext null
                runInterruptible { }
                response.json?.optJSONObject("profile")?.let {
                    // A missing or empty ident skips the local update, but the response still
                    // counts as success.
                    val attendeeIdent = it.optString("ident").ifEmpty { null } ?: return@let
                    val attendee = SyncObject.findFirstByField(Attendee::class.java, "ident", attendeeIdent)
                    if (attendee != null) {
                        // Takes the server's visible flag, falling back to the requested value
                        // when the field is absent.
                        attendee.setVisibleOnAttendeeList(it.optBoolean("visible", show))
                        attendee.save()
                        // Notifying this URI lets observers of the event's attendee list reload
                        // after the save.
                        val uri = EventContentProvider.buildEntityUri(eventOid, "attendees").build()
                        ApplicationDelegate.getContext().contentResolver.notifyChange(uri, null)
                    }
                }
                response
            }

            callback?.apply {
                when (result) {
                    // Any non-null response counts as success, including one whose body has no
                    // profile object.
                    null -> onRequestFailed()
                    else -> onRequestSucceeded()
                }
            }
        }
    }

    companion object {
        fun makeAttendeeVisibleInList(
            eventOid: String, callback: IAttendeeVisibilityCallback?
        ) {
            work("make attendee visible in list") {
                AttendeeVisibilityRequest(eventOid, callback).toggleShowOnAttendeeList(true, this)
            }
        }
    }
}
