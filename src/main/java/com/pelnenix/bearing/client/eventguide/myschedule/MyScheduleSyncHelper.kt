package com.pelnenix.bearing.client.eventguide.myschedule

import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends a new item of the user's schedule to the server (POST .../schedule_items); once stored
 * there, the local row loses its "added" status.
 */
object MyScheduleSyncHelper {

    /** The selected event's schedule items on the server, or one of them. */
    internal fun scheduleItemsUrl(vararg path: String): String =
        CompassUriBuilder(null, Event.getSelectedEventOid()).appendEncodedPath("api/client/v3/events")
            .appendPath(Event.getSelectedEventOid()).appendPath(ScheduleItem.TABLE_NAME)
            .apply { path.forEach { appendPath(it) } }.toString()

    /** The item as sent: its fields and its (local) oid. */
    internal fun ScheduleItem.toRequestJSON(): JSONObject = toJSON().put(SyncObject.COL_OID, oid)

    /**
     * Runs the request between the two main-thread callbacks. The row is saved before
     * didFinishRequest, so the callback sees the stored status.
     */
    @JvmStatic
    fun addToSchedule(scheduleItem: ScheduleItem, callback: HttpClientResultCallback<Any>) {
        work("addToSchedule") {
            withContext(Dispatchers.Main) { callback.didStartRequest() }
            val result = CompassHttpClient.getInstance()
                .post(scheduleItemsUrl(), JSONObject().put("schedule_item", scheduleItem.toRequestJSON()), null).waitForResponse()
            // Only a JSON response clears the status. An error response leaves the row as it was.
            if (result is JsonHttpResult) {
                scheduleItem.put(SyncObject.COL_STATUS, null as String?)
                scheduleItem.save()
            }
            withContext(Dispatchers.Main) {
                // A result that is neither JsonHttpResult nor ErrorHttpResult reaches neither
                // finish callback.
                when (result) {
                    is JsonHttpResult -> callback.didFinishRequest(result.statusCode, null, result.json)
                    is ErrorHttpResult -> callback.didFinishWithError(result.error)
                }
            }
        }
    }
}
