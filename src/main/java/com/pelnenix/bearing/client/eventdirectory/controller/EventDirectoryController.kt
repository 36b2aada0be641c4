/*
 * Sets up the directory screen. It first applies the data center stored for no event, if there is
 * one, and then builds a two-page pager of event list fragments with tabs. The search state lives
 * in a SearchParcel that survives recreation through the saved-instance bundle. The toolbar's
 * search view writes into that parcel as it expands, collapses, takes text or is submitted. A
 * submit, or a collapse after a submitted search, calls doSearch on each list fragment. The
 * pager's fragments are looked up in the fragment manager whenever needed rather than held, so the
 * code reaches whichever fragments exist at that moment.
 */
package com.pelnenix.bearing.client.eventdirectory.controller

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.event.BaseEventListFragment
import com.pelnenix.bearing.client.eventdirectory.event.CurrentAndFutureEventsListFragment
import com.pelnenix.bearing.client.eventdirectory.event.PastEventsListFragment
import com.pelnenix.bearing.client.eventguide.search.SearchParcel
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.util.security.AntiTamperingUtility

/**
 * The launcher: the event directory, with the current-and-upcoming and the past events in two
 * tabs, and a search in the toolbar that both lists run.
 */
class EventDirectoryController : AppCompatActivity() {

    /**
     * The listeners below change this parcel's fields in place. The reference itself is replaced
     * only when onCreate restores a saved parcel.
     */
    var searchParcel = SearchParcel()
        private set
    /**
     * Kept from onCreateOptionsMenu so expandSearchView can open the search later. It is null
     * until the menu is built, and expandSearchView does nothing while it is.
     */
    private var searchItem: MenuItem? = null

    /**
     * Computed on each read from the fragments the fragment manager holds at that moment. A page
     * that has not been created yet is neither searched nor counted by checkShowingSearchScreen.
     */
    private val listFragments: List<BaseEventListFragment>
        get() = supportFragmentManager.fragments.filterIsInstance<BaseEventListFragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AntiTamperingUtility.startDetection(this)
        // Applied before the layout and the list fragments are created. When nothing is stored,
        // the current dataCenter is left unchanged.
        PreferencesHelper.getEventDataCenter(null)?.let { HostProviderManager.dataCenter = it }
        setContentView(R.layout.activity_event_directory)
        setSupportActionBar(findViewById<Toolbar>(R.id.event_directory_toolbar))
        supportActionBar?.setTitle(R.string.directory_title)
        // Restored before the menu is built, so onCreateOptionsMenu sees the saved
        // isSearchExpanded and reopens the search.
        savedInstanceState?.getParcelable<SearchParcel>(KEY_SEARCH_PARCEL)?.let { searchParcel = it }

        val pager = findViewById<ViewPager>(R.id.event_directory_pager)
        // After recreation the fragment manager restores the earlier page fragments instead of
        // calling getItem again, which is why listFragments looks them up rather than keeping
        // references.
        pager.adapter = ListsPagerAdapter(supportFragmentManager)
        findViewById<TabLayout>(R.id.event_directory_tabs).setupWithViewPager(pager)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_SEARCH_PARCEL, searchParcel)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.event_directory, menu)
        val item = menu.findItem(R.id.action_search)
        searchItem = item
        // The cast requires the menu resource to declare a SearchView as the action view of this
        // item; any other view type makes it throw.
        val searchView = item.actionView as SearchView
        searchView.queryHint = getString(R.string.directory_search_hint)
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                searchParcel.isSearchExpanded = true
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                searchParcel.isSearchExpanded = false
                // Closing the search brings the full lists back.
                if (searchParcel.submittedSearch.isNotEmpty()) {
                    searchParcel.submittedSearch = ""
                    search(null)
                }
                return true
            }
        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                searchParcel.submittedSearch = query
                search(query)
                // Taking focus from the field closes the soft keyboard so the results are visible.
                searchView.clearFocus()
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                searchParcel.ongoingSearch = newText
                // Typing only records the text, and the lists change only on submit. Returning
                // false leaves the default handling to the SearchView.
                return false
            }
        })
        // After recreation, a search that was open reopens with its last submitted text.
        if (searchParcel.isSearchExpanded) expandSearchView()
        return true
    }

    /** Opens the search view with the last submitted search in it. */
    fun expandSearchView() {
        // expandActionView fires the expand listener, which sets isSearchExpanded. The query is
        // set with submit false, so no new search runs.
        searchItem?.let {
            it.expandActionView()
            (it.actionView as SearchView).setQuery(searchParcel.submittedSearch, false)
        }
    }

    /** With no event left in either list, the search is opened, as the way to find one. */
    fun checkShowingSearchScreen() {
        // An adapter that has not been set counts as zero items. For example, if both lists have 0
        // items the search opens, but if the past list has 3 nothing happens. With no list
        // fragments attached, all() is true and the search opens.
        if (listFragments.all { (it.adapter?.itemCount ?: 0) == 0 }) expandSearchView()
    }

    private fun search(query: String?) {
        listFragments.forEach { it.doSearch(query) }
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed; the other page
     * stays started.
     */
    private inner class ListsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount() = 2

        /**
         * Position 0 is the current and upcoming events and position 1 the past events, matching
         * getPageTitle and the count of 2.
         */
        override fun getItem(position: Int): Fragment =
            if (position == 0) CurrentAndFutureEventsListFragment() else PastEventsListFragment()

        override fun getPageTitle(position: Int): CharSequence =
            getString(if (position == 0) R.string.directory_tab_current else R.string.directory_tab_past)
    }

    companion object {
        private const val KEY_SEARCH_PARCEL = "searchParcel"
    }
}
