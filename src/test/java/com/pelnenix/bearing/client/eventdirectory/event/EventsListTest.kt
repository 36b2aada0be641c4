/*
 * Exercises the directory's event lists on a DirectoryScreen backed by a local server with three
 * events to a page. The tests cover paging and refresh broadcasts, offline refresh, the empty
 * state, and what a tapped row does: it downloads an event, opens one that is already downloaded,
 * asks for the code of a locked event or asks for sign-in. A final test swipes a downloaded event
 * away. Most tests start the shared screen and wait for its seven current events. The empty-state
 * test builds its own screen from a temporary data file and closes it through use.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.SecureLoginPromptFragment
import com.pelnenix.bearing.client.eventdirectory.DirectoryScreen
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.navigation.access.CheckEventAccessDialog
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.view.HeaderDecoration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class EventsListTest {
    private val screen = DirectoryScreen()

    @After
    fun tearDown() = screen.close()

    @Test
    fun pagesThroughTheDirectoryAndRefreshesOnTheBroadcasts() {
        screen.start()
        // 3 events a page: the list asks for pages 2 and 3 as their rows come into view.
        waitFor { screen.names(screen.current).size == 7 }
        // Seven events at three a page take pages of 3, 3 and 1, after which the adapter reports
        // no more pages.
        assertFalse(screen.current.adapter!!.hasMore())

        // The server's data object is locked while the event is appended to it. The new event
        // starts a day (86,400 s) from now and ends 90,000 s from now, so it belongs to the
        // current list.
        synchronized(screen.server.data()) {
            screen.server.data().getJSONArray("events").put(JSONObject("""{"oid": "ev-new", "name": "Late Addition",
                "type": "public", "start_date": "${java.time.Instant.now().plusSeconds(86_400)}", "end_date": "${java.time.Instant.now().plusSeconds(90_000)}"}"""))
        }
        // This local broadcast makes the list reload, which brings in the event just added on the
        // server.
        LocalBroadcastManager.getInstance(screen.activity).sendBroadcast(Intent("com.pelnenix.eventDirectory.needsRefresh"))
        waitFor { "Late Addition" in screen.names(screen.current) }
    }

    @Test
    fun offlineListKeepsItsRowsUnderTheOfflineHeaderAndAFailedLoadOffersARetry() {
        screen.start()
        waitFor { screen.names(screen.current).size == 7 }
        val connectivity = ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the connectivity service reports the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        // The refresh fails offline, yet the seven rows it already had stay shown under a
        // HeaderDecoration while the empty-state button offers a retry.
        screen.current.doRefresh()
        val retry = screen.current.requireView().findViewById<Button>(R.id.empty_list_action)
        waitFor { retry.text == screen.activity.getString(R.string.directory_request_error_retry_button_title) }
        assertEquals(7, screen.names(screen.current).size)
        val decorations = screen.current.recyclerView.let { list -> (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) } }
        assertTrue(decorations.any { it is HeaderDecoration })
    }

    @Test
    fun anEmptyDirectoryShowsItsEmptyState() {
        // use closes this second screen even if an assertion fails.
        DirectoryScreen(emptyDataFile()).use { empty ->
            empty.start()
            // The title is looked up again on each call, so it is always read from the fragment's
            // current view.
            val title = { empty.current.requireView().findViewById<TextView>(R.id.empty_list_title) }
            // With no rows to count, the wait is for the adapter to run out of pages.
            waitFor { !empty.current.adapter!!.hasMore() }
            assertTrue(title().isShown)
            assertEquals(empty.activity.getString(R.string.directory_event_list_empty_set_title), title().text)
        }
    }

    @Test
    fun aTapDownloadsAnEventOrOpensADownloadedOne() {
        // The event saved as downloaded before the screen starts makes its row open the event
        // rather than download it.
        Event.fromJSON(JSONObject().put("oid", "ev-expo").put("name", "Spring Design Expo").put("is_downloaded", true)).save()
        screen.start()
        waitFor { screen.names(screen.current).size == 7 }

        screen.row(screen.current, "Harbour Tech Summit").itemView.performClick()
        val download = nextStarted()
        assertEquals(EventDownloadingActivity::class.java.name, download.component?.className)
        val request = download.getParcelableExtra<EventDownloadRequest>(EventDownloadingActivity.EXTRA_DOWNLOAD_REQUEST)!!
        assertEquals("ev-harbour", request.eventOid)
        // A plain download request carries the directory info URL for the event's own oid.
        assertTrue(request.directoryInfoUrl!!, request.directoryInfoUrl!!.contains("api/client/v2/event_directory/ev-harbour"))

        screen.row(screen.current, "Spring Design Expo").itemView.performClick()
        val open = nextStarted()
        assertEquals(EventOpeningActivity::class.java.name, open.component?.className)
        assertEquals("ev-expo", open.getStringExtra(EventOpeningActivity.EXTRA_EVENT_OID))
    }

    @Test
    fun aLockedEventAsksForItsCodeAndALoginRequiredOneForASignIn() {
        screen.start()
        waitFor { screen.names(screen.current).size == 7 }

        // "Board Retreat" is locked, so tapping it opens CheckEventAccessDialog instead of
        // starting a download.
        screen.row(screen.current, "Board Retreat").itemView.performClick()
        waitFor { accessDialog() != null }
        val dialog = accessDialog()!!.dialog as AlertDialog
        val code = dialog.findViewById<EditText>(R.id.check_event_access_code)!!
        val error = dialog.findViewById<TextView>(R.id.check_event_access_error)!!
        code.setText("WRONG")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { error.isShown }
        // A wrong code keeps the dialog open and shows the error text.
        assertEquals("The event code is not correct", error.text)

        // "board42" in lower case is accepted, although the search test used "BOARD42", and the
        // resulting request carries the event's secret.
        code.setText("board42")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val request = nextStarted().getParcelableExtra<EventDownloadRequest>(EventDownloadingActivity.EXTRA_DOWNLOAD_REQUEST)!!
        assertTrue(request.directoryInfoUrl!!, request.directoryInfoUrl!!.contains("event_secret=secret-board"))

        // "Partner Day" requires a login, so tapping it is expected to show the secure login
        // prompt fragment.
        screen.row(screen.current, "Partner Day").itemView.performClick()
        waitFor { screen.activity.supportFragmentManager.findFragmentByTag(SecureLoginPromptFragment.TAG) != null }
    }

    @Test
    fun swipingADownloadedEventRemovesItAndItsData() {
        Event.fromJSON(JSONObject().put("oid", "ev-expo").put("name", "Spring Design Expo").put("is_downloaded", true)).save()
        // Asking for the event database creates its file, so the test can check later that the
        // removal deleted it.
        StorageManager.getInstance().getEventDatabase("ev-expo")
        screen.start()
        waitFor { screen.names(screen.current).size == 7 }

        val row = screen.row(screen.current, "Spring Design Expo")
        // Calls the swipe callback directly with a left swipe instead of playing a touch gesture.
        // Removal waits for the confirmation dialog's positive button.
        EventsListRecyclerAdapter.SwipeToRemoveCallback().onSwiped(row, ItemTouchHelper.LEFT)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitFor { "Spring Design Expo" !in screen.names(screen.current) }
        assertNull(SyncObject.findFirstByOid(Event::class.java, "ev-expo"))
        // Removal drops the Event record and also deletes event_ev-expo.db.
        assertFalse(ApplicationDelegate.getContext().getDatabasePath("event_ev-expo.db").exists())
    }

    /**
     * The access dialog is found by type among the activity's fragments, or null while it is not
     * yet shown.
     */
    private fun accessDialog() = screen.activity.supportFragmentManager.fragments.filterIsInstance<CheckEventAccessDialog>().firstOrNull()

    private fun nextStarted(): Intent {
        var intent: Intent? = null
        // Polls because the start happens asynchronously, keeping the first intent that
        // nextStartedActivity hands out.
        waitFor { shadowOf(screen.activity).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /**
     * A temporary data file with an empty events array backs the empty-directory screen and is
     * deleted when the JVM exits.
     */
    private fun emptyDataFile() = java.io.File.createTempFile("directory-empty", ".json").apply {
        writeText("""{"events": []}""")
        deleteOnExit()
    }.path
}
