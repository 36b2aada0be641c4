/*
 * Runs EventDownloadingActivity against a local sync server that each test instance starts and
 * stops after its test. The download helper builds the activity's intent from a directory download
 * request for an event oid and sets the activity up. Tests then poll either the status text or the
 * next started activity. A successful download stores the event's tables, marks the event
 * downloaded and opens it. A refused or failed download must leave neither an Event record nor the
 * event_<oid>.db file behind.
 */
package com.pelnenix.bearing.client.eventdirectory.controller

import android.widget.TextView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.sync.directoryDownloadRequest
import com.pelnenix.bearing.client.eventguide.sync.startSyncServer
import com.pelnenix.bearing.client.eventguide.sync.storedNames
import com.pelnenix.bearing.client.eventguide.sync.tables
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.SyncObject
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventDownloadingActivityTest {
    /**
     * Each test instance starts its own server, so state changed by one test cannot carry over to
     * another.
     */
    private val server = startSyncServer()

    @After
    fun tearDown() = server.stop()

    @Test
    fun downloadsTheEventIntoItsDatabaseMarksItDownloadedAndOpensIt() {
        val activity = download("ev-fair")
        var opening: android.content.Intent? = null
        // The download finishes asynchronously, so the test waits for the activity to start the
        // opening screen.
        waitFor { shadowOf(activity).nextStartedActivity?.also { opening = it } != null }

        assertEquals(EventOpeningActivity::class.java.name, opening!!.component?.className)
        assertEquals("ev-fair", opening!!.getStringExtra(EventOpeningActivity.EXTRA_EVENT_OID))
        assertTrue(SyncObject.findFirstByOid(Event::class.java, "ev-fair")!!.isDownloaded)
        // storedNames maps each stored oid to its name column by default, or to the column named
        // in the third argument, as with first_name for people.
        assertEquals(mapOf("act-1" to "Keynote", "act-2" to "Workshop"), storedNames("ev-fair", "activities"))
        assertEquals(mapOf("per-1" to "Ada"), storedNames("ev-fair", "people", "first_name"))
    }

    @Test
    fun aDownloadTheServerRefusesSaysSoAndStoresNothing() {
        val activity = download("ev-locked")
        // The server refuses "ev-locked" without its code, and the status text is expected to say
        // so.
        waitFor { "This event needs its code" in status(activity) }
        assertNothingStored("ev-locked")
    }

    @Test
    fun aDownloadThatCannotBeStoredLeavesNoTableHalfStored() {
        // The edit happens while holding the lock of the server's data object and adds a table the
        // download cannot store, so storing fails partway through.
        synchronized(server.data()) {
            server.tables("ev-fair").put("no_such_table", JSONArray("""[{"oid": "x-1"}]"""))
        }
        val activity = download("ev-fair")
        // Formatting the failure message with an empty argument gives its fixed text, which must
        // appear in the status.
        waitFor { activity.getString(R.string.event_download_failed, "") in status(activity) }
        assertNothingStored("ev-fair")
    }

    private fun download(eventOid: String): EventDownloadingActivity {
        val intent = EventDownloadingActivity.buildEventDownloadingIntent(ApplicationDelegate.getContext(), directoryDownloadRequest(eventOid), null)
        // setup() runs the activity through create, start and resume, which begins the download.
        return Robolectric.buildActivity(EventDownloadingActivity::class.java, intent).setup().get()
    }

    private fun status(activity: EventDownloadingActivity) = activity.findViewById<TextView>(R.id.event_download_status).text.toString()

    private fun assertNothingStored(eventOid: String) {
        assertNull(SyncObject.findFirstByOid(Event::class.java, eventOid))
        // Each event has its own database file, for example event_ev-fair.db for "ev-fair".
        assertFalse(ApplicationDelegate.getContext().getDatabasePath("event_$eventOid.db").exists())
    }
}
