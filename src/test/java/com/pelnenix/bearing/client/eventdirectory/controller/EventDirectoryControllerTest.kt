/*
 * Drives the event directory screen through a DirectoryScreen helper, which starts the activity,
 * reads the names in its current and past lists and finds a row by name. Every test starts signed
 * out and ends by clearing the static data center and closing the screen, so a token or the "eu"
 * host set by one test cannot reach the next. Searches go through the real toolbar SearchView, and
 * every check on loaded rows goes through waitFor because the lists fill asynchronously.
 */
package com.pelnenix.bearing.client.eventdirectory.controller

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.DirectoryScreen
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.User
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class EventDirectoryControllerTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own screen.
     */
    private val screen = DirectoryScreen()

    @Before
    fun signOut() = User.getInstance().setAppAccessTokenInfo(null)

    @After
    fun tearDown() {
        // The data-center test writes "eu" into this static field, so it is reset here before the
        // next test reads it.
        HostProviderManager.dataCenter = null
        screen.close()
    }

    @Test
    fun launcherPassesTheAntiTamperCheckAndShowsTheCurrentAndPastEventsOfTheStandIn() {
        screen.start()
        // Starting the screen is expected to raise no alert dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Both lists are awaited because they load separately: seven current rows and four past
        // rows.
        waitFor { screen.names(screen.current).size == 7 && screen.names(screen.past).size == 4 }

        assertEquals(listOf("Harbour Tech Summit", "Board Retreat", "Nordic Data Forum", "Spring Design Expo",
            "City Marathon Expo", "Partner Day", "Robotics Meetup"), screen.names(screen.current))
        assertEquals(listOf("Winter Gala", "Gardening Fair", "Autumn Developer Conference", "Leadership Retreat 2025"),
            screen.names(screen.past))
    }

    @Test
    fun searchRunsOnBothListsAndFindsAHiddenEventByItsCode() {
        screen.start()
        waitFor { screen.names(screen.current).size == 7 }

        // "Staff Offsite" is not among the seven current rows, yet searching for its code finds
        // it, and the activity keeps the submitted text in its search parcel.
        submitSearch("OFFSITE7")
        waitFor { screen.names(screen.current) == listOf("Staff Offsite") }
        assertEquals("OFFSITE7", screen.activity.searchParcel.submittedSearch)

        // Found by its code, a locked event opens with that code.
        submitSearch("BOARD42")
        waitFor { screen.names(screen.current) == listOf("Board Retreat") }
        // Tapping the row found by its code starts the download activity rather than asking for
        // the code.
        screen.row(screen.current, "Board Retreat").itemView.performClick()
        var download: Intent? = null
        // nextStartedActivity hands each started intent out once, so the first non-null one is
        // kept while polling.
        waitFor { shadowOf(screen.activity).nextStartedActivity?.also { download = it } != null }
        val request = download!!.getParcelableExtra<EventDownloadRequest>(EventDownloadingActivity.EXTRA_DOWNLOAD_REQUEST)!!
        // The code found by the search and the event secret both travel in the directory info URL.
        assertTrue(request.directoryInfoUrl!!, request.directoryInfoUrl!!.contains("event_secret=secret-board&short_code=BOARD42"))

        submitSearch("retreat")
        // A plain word matches names in both lists, one current event and one past event.
        waitFor { screen.names(screen.current) == listOf("Board Retreat") && screen.names(screen.past) == listOf("Leadership Retreat 2025") }

        submitSearch("no such event")
        waitFor { screen.names(screen.current).isEmpty() }
        // An empty search shows the search-specific empty title, which is not the title of an
        // empty directory.
        assertEquals(screen.activity.getString(R.string.directory_search_result_empty_set_title),
            screen.current.requireView().findViewById<TextView>(R.id.empty_list_title).text)
    }

    @Test
    fun switchingTheDataCenterSendsTheListsToItsHost() {
        // This is the only test here that starts signed in, with the token "token-ada".
        User.getInstance().setAppAccessTokenInfo(AccessTokenInfo(JSONObject().put("access_token", "token-ada")))
        screen.start()
        waitFor { screen.names(screen.current).size == 7 }
        // The hint action on the current list opens the data-center chooser dialog.
        screen.current.requireView().findViewById<TextView>(R.id.events_list_hint_action).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Picking the item at position 1 is expected to select "eu" and to reload the seven
        // current events.
        dialog.listView.performItemClick(null, 1, 1)
        waitFor { screen.names(screen.current).size == 7 }

        assertEquals("eu", HostProviderManager.dataCenter)
        // The choice is stored both in the static HostProviderManager field and in preferences
        // under a null event oid.
        assertEquals("eu", PreferencesHelper.getEventDataCenter(null))
        assertTrue(screen.current.firstPageUrl, screen.current.firstPageUrl.startsWith("http://localhost:"))
    }

    /**
     * Expands the search view first so the menu item's action view is a live SearchView, then
     * calls setQuery with submit set to true, which fires the submit listener the way a keyboard
     * search would.
     */
    private fun submitSearch(query: String) {
        screen.activity.expandSearchView()
        val toolbar = screen.activity.findViewById<Toolbar>(R.id.event_directory_toolbar)
        val searchView = toolbar.menu.findItem(R.id.action_search).actionView as SearchView
        searchView.setQuery(query, true)
    }
}
