/*
 * onCreate reads the request from the intent and runs download on a worker through work(). Any
 * exception is caught and becomes the result. It then switches to the main dispatcher, where an
 * Event result is logged and opened, and an exception is shown as a failure message. download
 * makes one or two blocking fetches before writing anything. It then replaces the tables inside a
 * transaction, saves the Event row and notifies the events URI. Failures from the table writes
 * onward remove the event database unless the event was already downloaded.
 */
package com.pelnenix.bearing.client.eventdirectory.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask
import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper
import com.pelnenix.bearing.client.eventguide.sync.downsync.DownSyncHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.StreamingJsonDeserializer
import com.pelnenix.bearing.client.model.SyncDateHelper
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.util.db.AppContentProvider
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Downloads a directory event, as its [EventDownloadRequest] describes: the event and its
 * database URL from the directory (unless the request has the URL), then every table of the event
 * into the event's database in one transaction, and the event marked downloaded. Then it opens
 * the event. A failed download says so and leaves nothing of the event stored that wasn't before.
 */
class EventDownloadingActivity : AppCompatActivity() {

    /**
     * Read from the intent on every access. It is null when the activity was started without the
     * extra, and onCreate then finishes at once.
     */
    val downloadRequest: EventDownloadRequest?
        get() = intent.getParcelableExtra(EXTRA_DOWNLOAD_REQUEST)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_downloading)
        // finish() returns Unit, so `return finish()` ends onCreate and nothing else happens
        // without a request.
        val request = downloadRequest ?: return finish()
        // The oid is used when the request has no event JSON. optString returns "" for a missing
        // name, not null, so an event JSON without a name gives an empty title.
        title = request.eventJSON?.optString("name") ?: request.eventOid
        findViewById<TextView>(R.id.event_download_name).text = title
        work("EventDownload") {
            // The result is either the downloaded Event or the exception that stopped it. One
            // value crosses to the main thread, and the branch below chooses by its type.
            val result = try {
                download(request)
            } catch (e: Exception) {
                CCLogger.error(TAG, "download", "The download of ${request.eventOid} failed", e)
                e
            }
            // Views and startActivity are touched only on the main dispatcher.
            withContext(Dispatchers.Main) {
                if (result is Event) {
                    @Suppress("DEPRECATION")
                    val metricContext = intent.getSerializableExtra(EXTRA_METRIC_CONTEXT) as TrackedParameterContext?
                    AnalyticsEngine.logEventDirectoryMetrics(metricContext, TrackedActionType.EVENT_DOWNLOADED, result.oid)
                    // The event screen is started before finish, so Back from the event does not
                    // return to this screen.
                    startActivity(EventOpeningActivity.buildEventOpeningIntent(this@EventDownloadingActivity, result.oid, result.name, null))
                    finish()
                } else {
                    findViewById<ProgressBar>(R.id.event_download_progress).visibility = View.GONE
                    findViewById<TextView>(R.id.event_download_status).text =
                        getString(R.string.event_download_failed, (result as Exception).message)
                }
            }
        }
    }

    private fun download(request: EventDownloadRequest): Event {
        var eventJson = request.eventJSON
        // A URL already in the request skips the info fetch, and eventJson stays the request's.
        // Otherwise the info reply must contain "database_url"; if it is missing, getString throws
        // and the download fails. The reply's "event" object, when present, replaces the request's
        // JSON.
        val databaseUrl = request.databaseUrl ?: fetch(request.directoryInfoUrl.orEmpty()).let { info ->
            eventJson = info.optJSONObject("event") ?: eventJson
            info.getString("database_url")
        }
        // Both fetches happen before and outside the try below. A network failure here therefore
        // writes nothing and removes nothing.
        val content = fetch(databaseUrl)
        // Read before any write so the catch knows whether the event was on the device before.
        // Only a first download has its database removed on failure.
        val wasDownloaded = SyncObject.findFirstByOid(Event::class.java, request.eventOid)?.isDownloaded == true
        try {
            val db = StorageManager.getInstance().getEventDatabase(request.eventOid)
            db.beginTransaction()
            // Every delete and insert belongs to one transaction. If anything throws before
            // setTransactionSuccessful, endTransaction rolls all of them back.
            try {
                val tables = content.getJSONObject("tables")
                // Only the tables named in the reply are cleared; other tables keep their rows.
                for (table in tables.keys()) {
                    // a download replaces the event's rows of each table it has
                    db.delete(table, null, null)
                    // The array is turned back into text because the deserializer takes a string.
                    StreamingJsonDeserializer(table, db).deserializeAndSaveObjects(tables.getJSONArray(table).toString())
                }
                // The reply's response_date is stored as the event's last down-sync time inside
                // the same transaction, so it is committed only together with the rows.
                AbstractSyncHelper.persistSyncEventSetting(DownSyncHelper.LAST_DOWN_SYNC_UTC,
                    SyncDateHelper.fromZulu(content.optString("response_date")), db)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // The Event row is saved only after the commit. Its oid is forced to the request's and
            // isDownloaded is set, whatever the JSON holds.
            val event = Event.fromJSON(eventJson).apply {
                oid = request.eventOid
                isDownloaded = true
                save()
            }
            // Anything observing the events URI is told that it can reload.
            contentResolver.notifyChange(AppContentProvider.getEventsUri(), null)
            return event
        } catch (e: Exception) {
            // For example, if a table write throws on a first download, the database is deleted
            // and the exception is rethrown to onCreate. The same failure on an already downloaded
            // event leaves the database in place.
            if (!wasDownloaded) {
                EventRemovalTask(request.eventOid).removeEvent()
            }
            throw e
        }
    }

    /** The JSON reply of [url]; throws with the server's or the network's message on an error. */
    private fun fetch(url: String): JSONObject =
        when (val result = CompassHttpClient.getInstance().get(url, null, null).waitForResponse()) {
            is JsonHttpResult -> result.json ?: JSONObject()
            is ErrorHttpResult -> throw IllegalStateException(result.error.hubErrorMessage, result.error.exception)
        }

    companion object {
        private const val TAG = "EventDownloadingActivity"
        const val EXTRA_DOWNLOAD_REQUEST = "com.pelnenix.eventDownloadRequest"
        const val EXTRA_METRIC_CONTEXT = "com.pelnenix.metricContext"

        @JvmStatic
        fun buildEventDownloadingIntent(context: Context, request: EventDownloadRequest, metricContext: TrackedParameterContext?): Intent =
            Intent(context, EventDownloadingActivity::class.java)
                .putExtra(EXTRA_DOWNLOAD_REQUEST, request)
                .putExtra(EXTRA_METRIC_CONTEXT, metricContext)
    }
}
