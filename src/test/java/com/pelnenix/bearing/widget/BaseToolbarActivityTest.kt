/*
 * Checks two behaviours of BaseToolbarActivity through DebugActivity. Expanding and then
 * collapsing a collapsible search item reaches each registered ExpandSearchDelegate in that order,
 * with isSearchViewExpanded true while it is open. Once the up button is shown, selecting the home
 * item finishes the activity.
 */
package com.pelnenix.bearing.widget

import android.view.MenuItem
import android.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.navigation.DebugActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class BaseToolbarActivityTest {

    @Test
    fun toolbarScreenGoesUpAndTellsSearchDelegates() {
        val activity = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        val events = mutableListOf<String>()
        activity.addExpandSearchDelegate(object : BaseToolbarActivity.ExpandSearchDelegate {
            override fun onExpandSearchView(item: MenuItem) { events += "expand" }
            override fun onCollapseSearchView() { events += "collapse" }
        })
        val menu = toolbar.menu
        val search = menu.add("search").setActionView(SearchView(activity))
        // COLLAPSE_ACTION_VIEW is the flag that lets the item expand and collapse its SearchView.
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW or MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Called by hand because the item was added after setup, so the activity sees it before it
        // is expanded.
        activity.onPrepareOptionsMenu(menu)
        search.expandActionView()
        assertTrue(activity.isSearchViewExpanded)
        search.collapseActionView()
        assertEquals(listOf("expand", "collapse"), events)

        activity.showUpButton()
        // A RoboMenuItem with android.R.id.home acts as a press of the up button.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }
}
