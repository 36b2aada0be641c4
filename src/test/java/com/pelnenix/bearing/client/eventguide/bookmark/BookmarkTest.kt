/*
 * Tests bookmarking a session, once from its detail page and once from a list row's button,
 * against the StandInServer held in the shared server field. setUp starts that server before each
 * test and stopServer stops it after, so every test begins with a signed-in user, the session "s1"
 * stored locally and an empty bookmark list on the server. The first test checks the server, the
 * local Bookmark table and the list content URI's change notifications. The second calls
 * BookmarkHelper directly and counts the adapter's refreshes.
 */
package com.pelnenix.bearing.client.eventguide.bookmark

import android.database.ContentObserver
import android.widget.ImageButton
import androidx.fragment.app.FragmentActivity
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.kept
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.open
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.startServerWithSession
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.shows
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.tap
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter
import com.pelnenix.bearing.client.model.Bookmark
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.stubs.server.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookmarkTest {

    /**
     * Set in setUp before each test; both tests poll its kept lists to see what reached the
     * server.
     */
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // Besides starting the server, this selects the event, signs the user in and inserts
        // session "s1", so both tests can bookmark that oid.
        server = startServerWithSession()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    @Test
    fun aSessionBookmarkedOnItsPageReachesTheServerAndIsRemovedAgain() {
        val page = open("nx://detail?tableName=activities&oid=s1")
        // a list of the event's sessions reloads when told it changed: what does it find?
        val reloaded = CopyOnWriteArrayList<Boolean>()
        // Registered before the tap so it sees both changes; each notification records whether the
        // bookmark existed at that moment.
        ApplicationDelegate.getContext().contentResolver.registerContentObserver(
            EventContentProvider.buildListUri(Event.getSelectedEvent()!!, "activity-tracks").build(), false,
            object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean) { reloaded += Bookmark.find("activities", "s1") != null }
            })
        page.tap("Bookmark")
        // The server gets the bookmark asynchronously, so waitFor polls until exactly one is kept.
        waitFor { server.kept("bookmarks").length() == 1 }
        waitFor { reloaded.isNotEmpty() }
        val kept = server.kept("bookmarks").getJSONObject(0)
        assertEquals("s1", kept.getString("entity_record_oid"))
        assertEquals("user-ada", kept.getString("user_oid"))
        // The local bookmark carries the oid the server gave it, not one made on the device.
        assertEquals(kept.getString("oid"), Bookmark.find("activities", "s1")!!.oid)
        // A freshly opened page reads "Bookmarked", so the label comes from the stored bookmark
        // and not from the first page's state.
        val reopened = open("nx://detail?tableName=activities&oid=s1")
        waitFor { reopened.shows("Bookmarked") }

        // Taps the first page again, whose button now reads "Bookmarked", to remove the bookmark.
        page.tap("Bookmarked")
        waitFor { server.kept("bookmarks").length() == 0 }
        waitFor { Bookmark.find("activities", "s1") == null }
        waitFor { reloaded.size == 2 }
        // Exactly two reloads: the first saw the bookmark, the second found it gone, so each
        // notification followed the database write.
        assertEquals(listOf(true, false), reloaded)
    }

    @Test
    fun aListRowsBookmarkButtonTogglesItsRowAndOnlyRowsWithTheFieldGetOne() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var refreshed = 0
        val adapter = object : ADataSourceAdapter() {
            override fun getView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup?) = null
            override fun notifyDataSetChanged() { refreshed++ }
        }
        val helper = BookmarkHelper(activity, "activities")
        val button = ImageButton(activity)
        // Before initButton the helper refuses the row even though it has the favoriteOid field.
        assertFalse(helper.loadBookmark(button, JSONObject().put("oid", "s1").put("favoriteOid", JSONObject.NULL), adapter))

        helper.initButton(button)
        // A row without a favoriteOid key gets no button.
        assertFalse(helper.loadBookmark(button, JSONObject().put("oid", "s1"), adapter))
        val row = JSONObject().put("oid", "s1").put("favoriteOid", JSONObject.NULL)
        // A JSON null favoriteOid still counts as having the field, and it means not bookmarked,
        // so the button starts unselected.
        assertTrue(helper.loadBookmark(button, row, adapter))
        assertFalse(button.isSelected)

        button.performClick()
        assertTrue(button.isSelected)
        // A click writes true into the row and calls notifyDataSetChanged once, so the list
        // redraws from the row itself.
        assertEquals(true, row.get("favoriteOid"))
        assertEquals(1, refreshed)
        waitFor { server.kept("bookmarks").length() == 1 }

        button.performClick()
        assertFalse(button.isSelected)
        // The second click puts JSON null back and unselects the button.
        assertEquals(JSONObject.NULL, row.get("favoriteOid"))
        waitFor { server.kept("bookmarks").length() == 0 }
        // An empty oid is refused and nothing is stored under it.
        assertFalse(helper.toggleBookmark(""))
        assertNull(Bookmark.find("activities", ""))
    }
}
