package com.pelnenix.bearing.client.eventguide.sync

import android.app.Application
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.stubs.server.StandInServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The stand-in server with the sync test data (sync-data.json): "ev-fair" with the sessions act-1
 * "Keynote" and act-2 "Workshop", the person per-1 and a theme; "ev-locked", which needs its code.
 */
fun startSyncServer(): StandInServer =
    StandInServer.startForApp(SyncServiceTest::class.java.getResource("sync-data.json")!!.path)

/** The server's content of the event, to change between syncs (lock on the server's data). */
fun StandInServer.tables(eventOid: String): JSONObject =
    data().getJSONObject("event_content").getJSONObject(eventOid).getJSONObject("tables")

/** The request the directory makes for downloading a listed event. */
fun directoryDownloadRequest(eventOid: String): EventDownloadRequest = EventDownloadRequest.Builder(eventOid)
    .directoryInfoUrl(HostProviderManager.baseUrl() + "/api/client/v2/event_directory/" + eventOid)
    .taskType(3)
    .build()

/**
 * Kept across calls so later starts go to the service already created, as they would on a device.
 */
private var syncService: ServiceController<SyncService>? = null

/** Runs the sync service starts the app has made, as Android would: one service takes them all. */
fun runStartedServices() {
    val application = ApplicationDelegate.getContext() as Application
    while (true) {
        // Loops until no start is left, since a command may queue further starts.
        val intent = shadowOf(application).nextStartedService ?: return
        // A controller made under an earlier test's application is dropped and a new service is
        // created.
        val service = syncService?.takeIf { it.get().application === application }
            ?: Robolectric.buildService(SyncService::class.java).create().also { syncService = it }
        // Flags 0 and start id 1 for every start.
        service.withIntent(intent).startCommand(0, 1)
    }
}

/** oid -> name of the rows of [table] in the event's database. */
fun storedNames(eventOid: String, table: String, column: String = "name"): Map<String, String?> =
    StorageManager.getInstance().getEventDatabase(eventOid).query(table, arrayOf("oid", column), null, null, null, null, "oid").use {
        // Rows in oid order. A repeated oid would keep its last row in the map.
        generateSequence { if (it.moveToNext()) it.getString(0) to it.getString(1) else null }.toMap()
    }
