/*
 * Exercises SyncService against a local HTTP server loaded from sync-data.json. Each test first
 * downloads and opens "ev-fair" the way the directory does, then edits the server's JSON under its
 * lock and calls sync(). sync() starts the service, runs the service intents that were started,
 * and waits on the main looper for MSG_SYNC_DONE. The results are read from the event database
 * through storedNames, from the selected Event, from the logo file on disk, from the log, or from
 * the activity the sync starts.
 */
package com.pelnenix.bearing.client.eventguide.sync

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync
import com.pelnenix.bearing.client.eventguide.sync.downsync.DownSyncHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Theme
import com.pelnenix.bearing.client.util.file.FilesystemUtil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Date
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SyncServiceTest {
    /**
     * A new server for each test instance, so every test starts from the content of
     * sync-data.json; tearDown stops it.
     */
    private val server = startSyncServer()
    /**
     * The file where the theme's event_logo is saved; comparing its bytes before and after a sync
     * shows whether the image was replaced.
     */
    private val logo = File(FilesystemUtil.getFullLocalPathFor("themes/ev-fair/logo.png"))

    @Before
    fun setUp() {
        // the theme cache outlives the app between tests
        Theme.refreshCachedThemeJson()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun aSyncBringsTheServersChangesIntoTheEventItsTablesAndItsTheme() {
        // downloadAndOpen already runs one sync, so the stored data matches the server before any
        // edit.
        downloadAndOpen("ev-fair")
        // The logo is written asynchronously, so its first bytes can only be read once the file
        // exists.
        waitFor { logo.exists() }
        val firstLogo = logo.readBytes()
        // The edits are made while holding the server's data, as the tables helper asks, so the
        // server never serves a half-changed document.
        synchronized(server.data()) {
            // The edits cover a changed row, a new row, a renamed event, and a new bucket object
            // that the theme's logo now points to.
            server.tables("ev-fair").getJSONArray("activities").getJSONObject(0).put("name", "Opening Keynote")
            server.tables("ev-fair").getJSONArray("people").put(JSONObject("""{"oid": "per-2", "first_name": "Alan"}"""))
            server.data().getJSONArray("events").getJSONObject(0).put("name", "Harbour Fair 2026")
            server.data().getJSONObject("bucket").put("fair/logo-2.png", "#654321")
            server.data().getJSONObject("event_content").getJSONObject("ev-fair").put("theme", JSONObject("""{
                "colors": {"colorPrimary": {"value": "#222222"}},
                "images": {"event_logo": {"path": "themes/ev-fair/logo.png", "uri": "bucket:fair/logo-2.png", "custom": false}}}"""))
        }

        sync()
        // act-2 is unchanged on the server, so it must come through the sync with its old name.
        assertEquals(mapOf("act-1" to "Opening Keynote", "act-2" to "Workshop"), storedNames("ev-fair", "activities"))
        assertEquals(mapOf("per-1" to "Ada", "per-2" to "Alan"), storedNames("ev-fair", "people", "first_name"))
        assertEquals("Harbour Fair 2026", Event.getSelectedEvent()!!.name)
        // The image download can finish after MSG_SYNC_DONE, so the new bytes are waited for.
        waitFor { !logo.readBytes().contentEquals(firstLogo) }
    }

    @Test
    fun aRowRemovedOnTheServerIsRemovedInTheApp() {
        downloadAndOpen("ev-fair")
        synchronized(server.data()) {
            // Removes act-2, the second activity, leaving only act-1.
            server.tables("ev-fair").getJSONArray("activities").remove(1)
        }

        sync()
        assertEquals(mapOf("act-1" to "Keynote"), storedNames("ev-fair", "activities"))
    }

    @Test
    fun aSyncTooOldForTheServersChangesDownloadsTheEventAgain() {
        downloadAndOpen("ev-fair")
        // A last down-sync time at the epoch makes the app's state too old for the server's
        // changes, and the test expects a full download instead of a change set.
        AbstractSyncHelper.persistSyncEventSetting(DownSyncHelper.LAST_DOWN_SYNC_UTC, Date(0))

        sync()
        val application = shadowOf(ApplicationDelegate.getContext() as android.app.Application)
        // nextStartedActivity takes starts off a queue in order, so earlier starts, such as those
        // from downloadAndOpen, are skipped until the download screen appears.
        val download = generateSequence { application.nextStartedActivity }
            .first { it.component?.className == EventDownloadingActivity::class.java.name }
        val request = download.getParcelableExtra<EventDownloadRequest>(EventDownloadingActivity.EXTRA_DOWNLOAD_REQUEST)!!
        assertEquals("ev-fair", request.eventOid)
        // The request must point at the server's v3 database URL for the event, built from the
        // port the server took.
        assertEquals(server.let { "http://127.0.0.1:${it.port()}/api/client/v3/events/ev-fair/database" }, request.databaseUrl)
    }

    @Test
    fun aThemeImageThatCouldNotBeSavedIsFetchedByTheNextSync() {
        downloadAndOpen("ev-fair")
        waitFor { logo.exists() }
        val firstLogo = logo.readBytes()
        synchronized(server.data()) {
            server.data().getJSONObject("bucket").put("fair/logo-2.png", "#654321")
            server.data().getJSONObject("event_content").getJSONObject("ev-fair").getJSONObject("theme")
                .getJSONObject("images").getJSONObject("event_logo").put("uri", "bucket:fair/logo-2.png")
        }
        // the new logo can't be written this time
        val blocked = File(logo.path + ".tmp").apply { mkdirs() }
        // A directory at the logo's .tmp path makes the new image fail to save; the failure is
        // detected through the "failed to save" log line, not through the sync's completion.
        sync()
        waitFor { ShadowLog.getLogs().any { it.msg.startsWith("failed to save") } }

        // With the block removed, the next sync must fetch the image again, so the failed save
        // cannot have been recorded as done.
        blocked.delete()
        sync()
        waitFor { !logo.readBytes().contentEquals(firstLogo) }
    }

    @Test
    fun aSyncTaskRunAgainIsNotHeldBackByItsLastRun() {
        downloadAndOpen("ev-fair")
        // Sets the last down-sync time an hour ahead, and the next line reads back the value this
        // run starts from.
        AbstractSyncHelper.persistSyncEventSetting(DownSyncHelper.LAST_DOWN_SYNC_UTC, Date(System.currentTimeMillis() + 3_600_000))
        val stored = AbstractSyncHelper.syncEventSetting(DownSyncHelper.LAST_DOWN_SYNC_UTC)
        // as a run whose people changes did not come left it
        val task = DatabaseSync().apply { tables["people"] = DatabaseSync.TableSyncStatus(true, false) }

        // Runs the sync on its own thread and joins it, so the call is off the main thread and has
        // finished before the check.
        thread { task.sync() }.join()
        // The stored time must change: the unfinished people status left in the task must not stop
        // this run from writing a new sync time.
        assertNotEquals(stored, AbstractSyncHelper.syncEventSetting(DownSyncHelper.LAST_DOWN_SYNC_UTC))
    }

    /** As from the directory: downloads the event, opens it and waits for the sync the opening starts. */
    private fun downloadAndOpen(eventOid: String) {
        // Builds the download screen with the request the directory would make, with no further
        // extra.
        val downloading = Robolectric.buildActivity(EventDownloadingActivity::class.java,
            EventDownloadingActivity.buildEventDownloadingIntent(ApplicationDelegate.getContext(), directoryDownloadRequest(eventOid), null)).setup().get()
        var opening: Intent? = null
        // Keeps the started intent, because reading nextStartedActivity also removes it from the
        // queue.
        waitFor { shadowOf(downloading).nextStartedActivity?.also { opening = it } != null }
        assertEquals(EventOpeningActivity::class.java.name, opening!!.component?.className)
        // Opening the event queues a sync start; sync() below runs the queued service intents
        // along with its own start.
        Robolectric.buildActivity(EventOpeningActivity::class.java, opening).setup()
        sync()
    }

    /** Syncs the selected event as the guide's refresh does, and waits until it is done. */
    private fun sync() {
        var done = false
        SyncService.startSync(ApplicationDelegate.getContext(), Messenger(Handler(Looper.getMainLooper()) {
            // Once true, done stays true; other message codes leave it as it was.
            done = done || it.what == SyncService.MSG_SYNC_DONE
            // Returning true marks every message as handled.
            true
        }))
        // Robolectric only records started services, so they are run here by hand.
        runStartedServices()
        waitFor { done }
    }
}
