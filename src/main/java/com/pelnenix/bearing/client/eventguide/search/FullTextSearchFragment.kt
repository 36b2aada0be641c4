package com.pelnenix.bearing.client.eventguide.search

import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.SearchView
import androidx.loader.app.LoaderManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.controller.SectionCursorAdapter
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment
import com.pelnenix.bearing.client.global.controller.AViewController
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.widget.BaseToolbarActivity
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * This fragment is a general fragment for containing full text search information.
 */
class FullTextSearchFragment :
    ABaseListViewFragment(),
    FTSCallback,
    BaseToolbarActivity.ExpandSearchDelegate,
    CoroutineScope {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; main dispatching lets
     * launched blocks touch views.
     */
    private val scope = CoroutineScope(
        CoroutineName("Full Text Search") + Dispatchers.Main + SupervisorJob()
    )
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    internal lateinit var adapter: SectionCursorAdapter
    private var util: FullTextSearchLoaderHandler? = null
    private var searchParcel:SearchParcel? = null
    private var ftsStartTime: Long = 0

    override fun setupDataSource(intentExtras: Bundle) {}
    override fun specifyContentViewId(): Int = R.layout.view_list

    /**
     * Sets the Search query on the fragment, creating a new util and updating the query.
     */
    fun setSearchQuery(query: CharSequence) {
        // A new handler is built each time, and the loader is not restarted here; the query runs
        // when onCreate or onSearch restarts the loader.
        val handler = FullTextSearchLoaderHandler(this)
        handler.setQuery(query.toString())
        util = handler
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Create the SectionCursorAdapter for your Fts results.
        val headerResId = R.layout.list_header_global_search
        adapter = FullTextSearchCursorAdapter(activity, null, headerResId, 1, this)
        listAdapter = adapter

        // Next, grab our search query and pass it to the loader.
        if (savedInstanceState != null) {
            // Restore existing loader util if it exists.
            util = savedInstanceState.getParcelable("full_text_search_utility")
            searchParcel = savedInstanceState.getParcelable("search_parcel")
        } else {
            // This is a newly created fragment.
            if (util == null) {
                // Create a new full text search loader util.
                util = FullTextSearchLoaderHandler(this)
                arguments?.getString("query")
                    ?.takeIf { it.isNotEmpty() }?.let { util?.setQuery(it) }
                // A non-empty "search" argument is applied after "query", so when both are present
                // the "search" value becomes the query.
                arguments?.getString("search")
                    ?.takeIf { it.isNotEmpty() }?.let { util?.setQuery(it) }
            }
            searchParcel = SearchParcel().apply {
                ongoingSearch = util?.query
                isSearchExpanded = true
            }
        }

        // Set the activity context.
        util?.setContext(activity)

        // This fragment is a callback for the loader.
        util?.setCallback(this)

        // Launch the first query, if there was a query.
        util?.let {
            // No loader is started for a null or empty query, so the list stays empty until a
            // search is submitted.
            if (!it.query.isNullOrEmpty()) {
                ftsStartTime = System.currentTimeMillis()
                // restartLoader discards any earlier loader with this id, so only the latest query
                // delivers results.
                LoaderManager.getInstance(this).restartLoader(R.id.cc_full_text_search_loader, null, it)
            }
        }

        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(specifyContentViewId(), container, false)
    }

    override fun onStart() {
        super.onStart()
        if (activity is BaseToolbarActivity) {
            val baseToolbarActivity = activity as BaseToolbarActivity
            baseToolbarActivity.addExpandSearchDelegate(this)
        }
    }

    /**
     * Uses the util to run a query.
     */
    private fun onSearch(search: String) {
        ftsStartTime = System.currentTimeMillis()
        util?.let {
            it.setQuery(search)
            LoaderManager.getInstance(this).restartLoader(R.id.cc_full_text_search_loader, null, it)
        }
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val item = listView.getItemAtPosition(position)
        val cursor = item as? Cursor
        val navigationUrl = cursor?.let { FullTextSearchLoaderHandler.navigationUrlForCursor(it) }

        val intent = context?.let { navigationUrl?.let { url -> IntentBuilder().buildBaseActivityIntentFromNxUrl(it, url) } }

        if (intent != null) {
            startActivity(intent)
        }
    }

    /**
     * Callback delivered when util has retrieved a result from the datastore.
     */
    override fun onLoaderResult(result: Any?) {
        val cursor = result as? Cursor
        // A null result skips this branch and only clears the adapter, leaving the empty view as
        // it was.
        if (cursor != null && cursor.count == 0) {
            adapter.swapCursor(null)
            showNoInformationText(true)
        }

        // This runs even after an empty result was swapped out above, so an empty cursor ends up
        // in the adapter while the no-information text stays visible.
        adapter.swapCursor(cursor)

        // A zero start time means no search is being timed, so a result that arrives without a new
        // search since the last log is not logged again.
        if (ftsStartTime != 0L) {
            val duration = System.currentTimeMillis() - ftsStartTime
            CCLogger.verbose(TAG, "onLoaderResult", "full text search duration = $duration")
            ftsStartTime = 0
        }
    }

    override fun onLoaderReset() {
        adapter.swapCursor(null)
    }

    /**
     * Creates the search view that will be requested when the user wants to search.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.full_text_search_fragment, menu)
        val menuItem = menu.findItem(R.id.action_search)
        val searchView = menuItem?.actionView as? SearchView
        val query = searchParcel?.ongoingSearch?.toString()
        val searchExpanded = searchParcel?.isSearchExpanded == true
        // The empty view is hidden whenever the menu is rebuilt, until a new empty result shows it
        // again.
        showNoInformationText(false)
        // The block runs later on the main dispatcher, after the expand and listener setup below,
        // so its query, focus and collapse steps apply to the fully configured search view.
        launch {
            searchView?.setQuery(query, false)
            if (!TextUtils.isEmpty(query)) {
                // Clear the focus when there is already a query.
                searchView?.clearFocus()
            }
            // Collapsing only when the activity reports the view as expanded avoids firing the
            // collapse listener, which goes back, on a view that is already closed.
            if (!searchExpanded) {
                // Collapse the search view if the activity still reports it as expanded.
                val activity = activity as? AViewController
                if (activity != null && activity.isSearchViewExpanded) {
                    menuItem?.collapseActionView()
                }
            }
        }

        if (searchParcel?.isSearchExpanded == true) {
            menuItem?.expandActionView()
            searchView?.isIconified = false
        }

        // Set the hint text and search listener.
        searchView?.let {
            it.queryHint = getString(R.string.universal_search)
            it.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(s: String): Boolean {
                    onSearch(s)
                    searchView.clearFocus()
                    return true
                }

                override fun onQueryTextChange(s: String): Boolean {
                    // Only the parcel is updated while typing; the search itself runs on submit.
                    searchParcel?.ongoingSearch = s
                    return true
                }
            })
        }
        // Hosts that are a BaseToolbarActivity reach onExpandSearchView and onCollapseSearchView
        // through the delegate added in onStart, so the menu listener is only installed for other
        // hosts.
        if (activity !is BaseToolbarActivity && menuItem != null) {
            menuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    onCollapseSearchView()
                    return true
                }

                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    onExpandSearchView(item)
                    return true
                }
            })
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("full_text_search_utility", util)
        // This replaces the parcel with a fresh one that holds the expanded flag and the text
        // being typed, which is restored into the search view after recreation.
        searchParcel = SearchParcel(searchParcel?.ongoingSearch).apply {
            // This cast throws if the host activity is not an AViewController.
            isSearchExpanded = (activity as AViewController).isSearchViewExpanded
        }
        outState.putParcelable("search_parcel", searchParcel)
    }


    override fun onExpandSearchView(item: MenuItem) {
        searchParcel?.isSearchExpanded = true
    }

    override fun onCollapseSearchView() {
        searchParcel?.isSearchExpanded = false
        val activity = activity
        // Collapsing the search view leaves the screen through back navigation, skipped while the
        // activity is already finishing.
        if (activity != null && !activity.isFinishing) {
            (activity as? ComponentActivity)?.onBackPressed()
        }
    }

    /**
     * Toggle the empty view that shows up where there are no search results.
     */
    fun showNoInformationText(show: Boolean) {
        val empty = view?.findViewById<TextView>(android.R.id.empty)
        empty?.visibility = if (show) View.VISIBLE else View.GONE
    }

    companion object {
        private val TAG = FullTextSearchFragment::class.java.simpleName
    }

}
