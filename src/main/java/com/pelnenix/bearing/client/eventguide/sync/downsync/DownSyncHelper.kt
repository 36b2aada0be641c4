package com.pelnenix.bearing.client.eventguide.sync.downsync

import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.SyncDateHelper
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.sync.SyncRowCount
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import java.util.Date
import org.json.JSONObject

/**
 * What the server has changed in the selected event's tables since the last down sync: the row
 * counts of each table, or the URL of a whole new download when the server wants one.
 */
class DownSyncHelper : AbstractSyncHelper() {
    var syncRowCounts: List<SyncObject>? = null
        private set
    var databaseDownloadUrl: String? = null
        private set
    /** The server's time of the counts, the basis of the next down sync. */
    var lastResponseDate: Date? = null
        private set

    @Throws(SyncException::class)
    fun resetDownSyncRowCounts() {
        // Without a selected event nothing is requested.
        val eventOid = Event.getSelectedEventOid() ?: throw SyncException("No event is selected")
        val url = CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid).appendPath("row_counts")
        // "since" is sent only once a previous down sync has stored its date, so the first sync
        // sends none.
        syncEventSetting(LAST_DOWN_SYNC_UTC)?.let { url.appendQueryParameter("since", it) }
        // A JSON result without a body becomes an empty object, so every field below falls back to
        // its absent value. An error becomes a SyncException with the cause kept.
        val json = when (val result = CompassHttpClient.getInstance().get(url.toString(), null, null).waitForResponse()) {
            is JsonHttpResult -> result.json ?: JSONObject()
            is ErrorHttpResult -> throw SyncException(result.error.hubErrorMessage, result.error.exception)
        }
        // optString gives an empty string when the key is absent, so this is empty rather than
        // null when no download is wanted.
        databaseDownloadUrl = json.optString("database_download_url")
        lastResponseDate = SyncDateHelper.fromZulu(json.optString("response_date"))
        val counts = json.optJSONArray("row_counts")
        // counts!! is only reached when counts is non-null, since the range is empty otherwise. A
        // missing array gives an empty list, not null.
        syncRowCounts = (0 until (counts?.length() ?: 0)).map { SyncRowCount().apply { setFromJSON(counts!!.getJSONObject(it)) } }
    }

    /**
     * Only SyncRowCount entries count. For example, 3 new, 2 updated and 1 deleted rows give 6.
     */
    fun totalSyncRowCount(): Int = syncRowCounts.orEmpty().filterIsInstance<SyncRowCount>()
        .sumOf { it.newCount.toInt() + it.updatedCount.toInt() + it.deletedCount.toInt() }

    companion object {
        const val LAST_DOWN_SYNC_UTC = "lastDownSyncUTC"
    }
}
