package com.pelnenix.bearing.client.eventguide.sync.downsync

import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.asFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The event as the server has it now.
 */
object EventDetails {

    /** The request to download the event [eventOid] again, from the server's event details. */
    @JvmStatic
    fun fetchDownloadRequest(eventOid: String): Flow<EventDownloadRequest> {
        val url = CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid).toString()
        // Each details object gives one request. getString throws when "database_url" is absent,
        // which fails the flow. optJSONObject gives null when "event" is absent.
        return CompassHttpClient.getInstance().get(url, null, null).asFlow().map { details ->
            EventDownloadRequest.Builder(eventOid)
                .databaseUrl(details.getString("database_url"))
                .eventJSON(details.optJSONObject("event"))
                // prepare-event task, as from the directory
                .taskType(3)
                .build()
        }
    }
}
