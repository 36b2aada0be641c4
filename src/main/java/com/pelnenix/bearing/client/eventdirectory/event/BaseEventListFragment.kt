package com.pelnenix.bearing.client.eventdirectory.event

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.fragment.app.DialogFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.account.SecureLoginPromptFragment
import com.pelnenix.bearing.client.eventdirectory.controller.DataCenterSwitchDialog
import com.pelnenix.bearing.client.eventdirectory.controller.EventDeletionConfirmDialog
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment
import com.pelnenix.bearing.client.global.controller.RecyclerFragment
import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.CheckEventAccessDialog
import com.pelnenix.bearing.client.navigation.access.CheckPasswordDelegate
import com.pelnenix.bearing.client.navigation.access.checkEventPassword
import com.pelnenix.bearing.client.navigation.access.downloadEventIntent
import com.pelnenix.bearing.client.navigation.access.openEventIntent
import com.pelnenix.bearing.client.util.db.AppContentProvider
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.analytics.TrackedParameterValue
import com.pelnenix.util.asSequence
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.greaterThan
import com.pelnenix.view.EmptyListViewHolder
import com.pelnenix.view.HeaderDecoration
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken
import com.pelnenix.bearing.client.model.SyncObject

/**
 * Base class to display a list of light weight events.
 * <p>
 * This displays a list of either all events, or search results.
 */
@ExperimentalCoroutinesApi
abstract class BaseEventListFragment : RecyclerFragment(), EventDeletionConfirmDialog.OnDeletedListener, EventDeletionConfirmDialog.OnDismissedListener, CoroutineScope by CoroutineScope(Dispatchers.Main) + SupervisorJob() + CoroutineName("BaseEventListFragment") {

    private var dataCenterEmptyState: LinearLayout? = null
    private var hintBody: TextView? = null
    var query: String? = null
        private set
    lateinit var emptyListViewHolder: EmptyListViewHolder
    private var helper: ItemTouchHelperExtension? = null
    /**
     * Built lazily on first access so the subclass's factory runs after construction, once the
     * subclass's own fields are initialized; the same callback instance is reused if the view is
     * recreated.
     */
    private val itemTouchHelperCallback: ItemTouchHelperExtension.Callback by lazy {
        itemTouchHelperCallbackFactory()
    }
    private var headerDecoration: HeaderDecoration? = null
    private var loadMoreListener: EndlessOnScrollListener? = null
    var loader: EventsListAsyncTaskLoader? = null
    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout
    internal var adapter: EventsListRecyclerAdapter? = null
    var eventsListHint: LinearLayout? = null
    private var hintHeader: TextView? = null
    private var eventsListHintAction: TextView? = null
    private var broadcastReceiver: BroadcastReceiver? = null

    private val openDataCenterSwitchListener: (View) -> Unit
        get() {
            return {
                if (hasDataCenterSwitcher()) {
                        // The switch dialog is only offered when data center switching is enabled
                        // and the user is authenticated; for anyone else a tap on the action does
                        // nothing.
                        DataCenterSwitchDialog.newInstance(DialogFragment.STYLE_NO_FRAME).show(parentFragmentManager, null)
                }
            }
        }

    /**
     * Creates list view that initializes the recyclerView holding events.
     *
     * This creates our RecyclerView holding events of the specific type. We also set up
     * our listeners on this inflater, set the adapter, and inflate the header.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The adapter starts with hasMore set to true so the first scroll to the bottom can
        // request another page before any loader result has reported real paging state.
        adapter = EventsListRecyclerAdapter().also {
            it.setEventActionListener(EventActionListener())
            it.setHasMore(true)
        }
        recyclerView.adapter = adapter
        // The touch helper is kept in a field so onResume and onDialogDismissed can close a
        // swiped-open row.
        helper = ItemTouchHelperExtension(itemTouchHelperCallback).also { it.attachToRecyclerView(recyclerView) }

        // Create header view
        val headerView = inflater.inflate(R.layout.offline_state_list_view, container, false)
        // Customize offline message for attendee hub app.
        if (ApplicationDelegate.isAttendeeHubApp()) {
            headerView.findViewById<TextView>(R.id.offline_state_list_view).setText(R.string.directory_cc_app_offline_event_list_message)
        }
        // The header view is only wrapped in a decoration here; it becomes visible when
        // updateOfflineHeader adds the decoration while offline.
        headerDecoration = HeaderDecoration(headerView)

        // After a configuration change the deletion dialog is restored by the fragment manager
        // without its listeners, so they are reattached to this new fragment instance by tag.
        parentFragmentManager.findFragmentByTag(EventDeletionConfirmDialog.TAG)?.let {
            (it as EventDeletionConfirmDialog).let {
                it.setOnDeletedListener(this)
                it.setOnDismissedListener(this)
            }
        }

        // The query comes from the arguments first; onViewCreated then overrides it with the saved
        // value, so a search made after creation survives recreation.
        query = arguments?.getString("query")

        dataCenterEmptyState = view?.findViewById(R.id.data_center_empty_state)
        dataCenterEmptyState?.findViewById<TextView>(R.id.data_center_empty_state_action)?.setOnClickListener(openDataCenterSwitchListener)
        eventsListHint = view?.findViewById(R.id.events_list_hint)
        if (ApplicationDelegate.isCustomApp()) {
            eventsListHint?.setBackgroundColor(resources.getColor(R.color.app_button_color))
            // In custom apps the hint background takes the button color at an alpha of 15 out of
            // 255, about 6% opacity, so it reads as a light tint.
            eventsListHint?.background?.alpha = 15
        } else {
            eventsListHint?.setBackgroundColor(resources.getColor(R.color.app_navigation_bar_color))
        }
        hintHeader = view?.findViewById(R.id.events_list_hint_header)
        hintBody = view?.findViewById(R.id.events_list_hint_body)
        eventsListHintAction = view?.findViewById(R.id.events_list_hint_action)

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // emptyListViewHolder is lateinit and set in onViewCreated; this relies on the view having
        // been created before state is saved.
        outState.putParcelable(EMPTY_STATE_VIEW_STATE, emptyListViewHolder.getEmptyListItem())
        outState.putString("query", query)
        super.onSaveInstanceState(outState)
    }

    /**
     * Called once the Fragment's view is created.
     *
     * @param view     The reinflated Fragment layout.
     * @param savedInstanceState The activity's previously frozen state, if there was one.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A restored empty state is reused as it was, rather than rebuilt from the current network
        // and search state.
        val emptyViewState = if (savedInstanceState != null) {
            savedInstanceState.getParcelable<EmptyListViewHolder.EmptyListItem>(EMPTY_STATE_VIEW_STATE)
        } else {
            null
        }

        savedInstanceState?.getString("query")?.let { query = it }

        setupEmptyView(view, emptyViewState)

        swipeRefreshLayout = view.findViewById(R.id.list_swipe_refresh)
        // The refresh is not done directly; a local broadcast is sent so this fragment's receiver,
        // and any other listener for the same action, reload together.
        swipeRefreshLayout.setOnRefreshListener {
            // Send broadcast to refresh.
            val refreshIntent = Intent("com.pelnenix.eventDirectory.needsRefresh")
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(refreshIntent)
        }
        // Pull to refresh is only allowed on the full list; a non-empty query disables it.
        swipeRefreshLayout.isEnabled = TextUtils.isEmpty(query)
        // The hint is raised 100 above the refresh layout's elevation so it draws on top of the
        // list.
        eventsListHint?.z = swipeRefreshLayout.z + 100
    }

    fun updateErrorView() {
        dataCenterEmptyState?.visibility = View.GONE
        // Unlike the empty views, the error view always allows pull to refresh so the user can
        // retry even while searching.
        swipeRefreshLayout.isEnabled = true
        emptyListViewHolder.hideAllElements()
        emptyListViewHolder.setIconDrawableRes(R.drawable.icon_search_empty)
        emptyListViewHolder.setDescriptionText(getString(R.string.directory_request_error_search_message))
        emptyListViewHolder.setActionButtonText(getString(R.string.directory_request_error_retry_button_title))
        emptyListViewHolder.setActionButtonOnClickListener {
            (activity as? EventDirectoryController)?.let {
                // Retry clears the submitted search and reopens the search view rather than
                // reloading; the loader is not restarted here.
                it.searchParcel.submittedSearch = ""
                it.expandSearchView()
            }
        }
    }

    private fun setupEmptyView(view: View?, state: EmptyListViewHolder.EmptyListItem?) {
        if (state == null) {
            emptyListViewHolder = EmptyListViewHolder(view)
            updateEmptyView()
        } else {
            emptyListViewHolder = EmptyListViewHolder(view, state)
            // On restore the data center prompt is shown again only for a search while a switcher
            // is available, since the restored holder does not carry that panel's visibility.
            if (hasDataCenterSwitcher() && !TextUtils.isEmpty(query)) {
                dataCenterEmptyState?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows the empty view to show user relevant reason for the empty list.
     */
    fun updateEmptyView() {
        // Everything is hidden first so elements from an earlier state, such as an action button
        // from the error view, do not remain.
        emptyListViewHolder.hideAllElements()
        dataCenterEmptyState?.visibility = View.GONE
        if (!TextUtils.isEmpty(query)) {
            updateSearchEmptyView()
        } else {
            updateListEmptyView()
        }
    }

    private fun updateSearchEmptyView() {
        if (NetworkAvailabilityCheck.isOnline()) {
            if (hasDataCenterSwitcher()) {
                // With a switcher available, an empty search shows the data center prompt instead
                // of the generic empty result, since the event may live in another data center.
                dataCenterEmptyState?.visibility = View.VISIBLE
            } else {
                emptyListViewHolder.setIconDrawableRes(R.drawable.icon_search_empty)
                emptyListViewHolder.setTitleText(getString(R.string.directory_search_result_empty_set_title))
                emptyListViewHolder.setDescriptionText(getString(R.string.directory_search_result_empty_set_body))
            }
        } else {
            emptyListViewHolder.setTitleText(getString(R.string.directory_offline_search_message))
        }
    }

    private fun updateListEmptyView() {
        if (NetworkAvailabilityCheck.isOnline()) {
            emptyListViewHolder.setIconDrawableRes(R.drawable.icon_search_empty)
            emptyListViewHolder.setTitleText(getString(R.string.directory_event_list_empty_set_title))
            emptyListViewHolder.setDescriptionText(getString(R.string.directory_event_list_empty_set_body))
        } else {
            val offlineMessage = if (ApplicationDelegate.isAttendeeHubApp()) {
                R.string.directory_cc_app_offline_event_list_message
            } else {
                R.string.directory_offline_event_list_message
            }
            emptyListViewHolder.setTitleText(getString(offlineMessage))
            // A resource id of 0 is passed to clear the icon, so the offline state shows text
            // only.
            emptyListViewHolder.setIconDrawableRes(0)
        }
    }

    private fun updateEventsListHint() {
        if (hasDataCenterSwitcher()) {
            hintHeader?.setText(R.string.data_center_switch_hint_header)
            hintBody?.setText(R.string.data_center_switch_hint_body)
            eventsListHintAction?.setText(R.string.data_center_switch_hint_action)
            eventsListHintAction?.visibility = View.VISIBLE
            eventsListHintAction?.setOnClickListener(openDataCenterSwitchListener)
        } else {
            eventsListHintAction?.visibility = View.GONE
            // Both branches use the same header text; only the body and action differ.
            hintHeader?.setText(R.string.data_center_switch_hint_header)
            hintBody?.setText(R.string.directory_password_hint_body)
        }

    }

    /**
     * Reloads the events and updates the hint, the empty view and the offline header.
     */
    fun doRefresh() {
        // Clear out errors, counters, and reload events.
        swipeRefreshLayout.isRefreshing = true
        // The scroll listener's paging state is reset so that pages from the old result cannot
        // block loading for the new one.
        loadMoreListener?.resetLoadingState()

        // Check to make sure our activity is there, and load data.
        if (activity != null) {
            // restartLoader drops the previous loader and its results; the cast assumes the
            // subclass's createLoader returns an EventsListAsyncTaskLoader.
            loader = LoaderManager.getInstance(this).restartLoader(loaderId, null, LightWeightEventsLoaderCallback()) as EventsListAsyncTaskLoader
        }
        updateEventsListHint()
        updateEmptyView()
        // Update the offline header.
        updateOfflineHeader()
    }

    fun doSearch(query: String?) {
        this.query = query
        // Check we still have an activity.
        if (activity != null) {
            hideEventsListHint()
            // Passing a null state rebuilds the empty view for the new query instead of keeping a
            // restored one.
            setupEmptyView(view, null)
            loader = LoaderManager.getInstance(this).restartLoader(loaderId, null, LightWeightEventsLoaderCallback()) as EventsListAsyncTaskLoader
            // The list scrolls back to the top so new search results are not shown from the old
            // scroll offset.
            recyclerView.scrollToPosition(0)
            swipeRefreshLayout.isEnabled = TextUtils.isEmpty(query)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initLoader reuses an existing loader after a configuration change, so the list is not
        // fetched again on rotation.
        loader = LoaderManager.getInstance(this).initLoader(loaderId, null, LightWeightEventsLoaderCallback()) as EventsListAsyncTaskLoader
        // This second loader only tracks which events are downloaded locally, so rows can be shown
        // as open or download.
        LoaderManager.getInstance(this).initLoader(R.id.cc_ed_downloaded_events_loader, null, DownloadedEventsLoaderCallback())
    }

    /**
     * Registers Broadcast receiver, and registers OnScrollListener for pagination.
     */
    override fun onStart() {
        super.onStart()
        // The listener is created once per fragment instance and kept across stop and start;
        // onDestroy clears the field.
        if (loadMoreListener == null) {
            loadMoreListener = createEndlessOnScrollListener().also {
                if (it != null) recyclerView.addOnScrollListener(it)
            }
        }
        // The receiver is only registered between onStart and onStop, so refresh broadcasts sent
        // while the fragment is stopped are missed; onStart updates the offline header instead.
        registerBroadcastReceiver()
        updateOfflineHeader()
    }

    override fun onResume() {
        super.onResume()
        updateEventsListHint()
        // Any row left swiped open, for example behind a dialog, is closed when the user returns.
        helper?.closeOpenedPreItem()
    }

    override fun onDialogDismissed() {
        helper?.closeOpenedPreItem()
    }

    /**
     * Unregisters the BroadcastReceiver.
     */
    override fun onStop() {
        super.onStop()
        unregisterBroadcastReceiver()
    }

    /**
     * Releases the scroll listener and cancels running coroutines.
     */
    override fun onDestroy() {
        super.onDestroy()
        loadMoreListener = null
        // Cancels the fragment's scope, stopping pending deletes, login checks and hint animations
        // that still refer to the view.
        cancel()
    }

    /**
     * Registers the local BroadcastReceiver that refreshes the list when requested.
     */
    fun registerBroadcastReceiver() {
        // Registration is guarded by the null check, so repeated onStart calls do not register the
        // receiver twice.
        if (broadcastReceiver == null) {
            broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Refresh on user updates or refresh requests.
                    if ("com.pelnenix.userUpdated" == intent.action || "com.pelnenix.eventDirectory.needsRefresh" == intent.action) {
                        doRefresh()
                    }
                }
            }
            val filter = IntentFilter()
            addIntentFilters(filter)
            broadcastReceiver?.let { LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(it, filter) }
        }
    }

    private fun addIntentFilters(filter: IntentFilter) {
        filter.addAction("com.pelnenix.eventDirectory.needsRefresh")
        filter.addAction("com.pelnenix.userUpdated")
    }

    fun unregisterBroadcastReceiver() {
        broadcastReceiver?.let {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(it)
            // The field is cleared so a later registerBroadcastReceiver creates and registers a
            // new receiver.
            broadcastReceiver = null
        }
    }

    /**
     * Shows the header view indicating that the data may be stale or incomplete.
     */
    private fun showOfflineHeader() {
        headerDecoration?.let {
            recyclerView.run {
                // The decoration is removed before it is added so repeated offline checks never
                // stack duplicate headers.
                removeItemDecoration(it)
                addItemDecoration(it)
            }
        }
    }

    /**
     * Hides the offline header indicating that current data should be valid.
     */
    private fun hideOfflineHeader() {
        headerDecoration?.let { recyclerView.removeItemDecoration(it) }
    }

    /**
     * Shows the offline header if we're offline, or hides the offline header if online.
     */
    fun updateOfflineHeader() {
        if (NetworkAvailabilityCheck.isOnline()) {
            hideOfflineHeader()
        } else {
            showOfflineHeader()
        }
    }

    /**
     * Fades in the event list hint with a 300ms animation.
     */
    fun showEventsListHint() {
        // The view becomes visible right after the fade starts, so it stays shown once the
        // animation ends.
        AnimationUtils.loadAnimation(context, R.anim.fade_in).apply { duration = 300 }.let {
            eventsListHint?.startAnimation(it)
            eventsListHint?.visibility = View.VISIBLE
        }
    }

    /**
     * Hides the event list hint if visible.
     */
    fun hideEventsListHint() {
        eventsListHint?.run {
            // Only a visible hint is faded out, so calling this repeatedly does not replay the
            // animation.
            if (visibility == View.VISIBLE) {
                AnimationUtils.loadAnimation(context, R.anim.fade_out).apply { duration = 150 }.let {
                    startAnimation(it)
                    // Visibility is set to gone right after the fade starts; the animation still
                    // draws over the hidden view for its 150ms.
                    visibility = View.GONE
                }
            }
        }
    }

    private fun hasDataCenterSwitcher(): Boolean {
        return ApplicationDelegate.isDataCenterSwitchEnabled() && AuthenticationHelper.isAuthenticated()
    }

    override fun onEventDeleted(lightWeightEvent: LightWeightEvent) {
        AnalyticsEngine.logEventDirectoryMetrics(TrackedParameterContext.ACTION_CONTEXT_DIRECTORY_LIST, TrackedActionType.EVENT_REMOVED, lightWeightEvent.oid)
        launch {
            // The row is removed only after deleteEvent finishes; it is kept for other events,
            // which presumably stay listed as not downloaded.
            deleteEvent(lightWeightEvent)
            if (shouldRemove(lightWeightEvent)) adapter?.removeAnEvent(lightWeightEvent)
            (activity as? EventDirectoryController)?.run {
                // The search screen is only checked again when search is collapsed, since removing
                // a row may leave the list empty.
                if (!searchParcel.isSearchExpanded) checkShowingSearchScreen()
            }
        }
    }

    /**
     * Hidden events, or every event in the attendee hub app, are only reachable while downloaded,
     * so the row goes away after deletion.
     */
    fun shouldRemove(lightWeightEvent: LightWeightEvent) = "hidden" == lightWeightEvent.type || ApplicationDelegate.isAttendeeHubApp()

    @VisibleForTesting
    fun downloadedEventsUpdated(data: Cursor?) {
        // A null cursor is treated as a failed query and shows the error view; an empty cursor
        // means nothing is downloaded and shows the empty view.
        val downloadedEvents = if (data != null && data.count greaterThan 0) {
            // Null oids are dropped and duplicates fold into the set, so the adapter gets one
            // entry per downloaded event.
            data.asSequence().map { it.getString(it.getColumnIndex("oid")) }
                    .filterNotNull()
                    .toHashSet()
        } else if (data != null) {
            updateEmptyView()
            emptySet()
        } else {
            updateErrorView()
            emptySet()
        }
        adapter?.swapDownloadedEvent(downloadedEvents)
        swipeRefreshLayout.isRefreshing = false
    }
    /**
     * Shows the Secure Login prompt dialog to allow authentication.
     *
     * @param lightWeightEvent Event to be logged into.
     * @param shortCode        If a short code is present we will pass it along.
     */
    fun showSecureLoginPrompt(lightWeightEvent: LightWeightEvent, shortCode: String?) {
        val fragment = SecureLoginPromptFragment.newInstance(lightWeightEvent, shortCode)
        // Add the login dialog fragment
        parentFragmentManager.beginTransaction().add(fragment, SecureLoginPromptFragment.TAG).commit()
    }

    override fun getContentId() = R.layout.events_list_layout

    protected abstract val loaderId: Int
    protected open fun itemTouchHelperCallbackFactory(): ItemTouchHelperExtension.Callback = EventsListRecyclerAdapter.SwipeToRemoveCallback()
    protected abstract fun createLoader(): Loader<List<Any?>>
    abstract val metricContext: TrackedParameterContext?

    protected val baseEventDirectoryUrl: CompassUriBuilder
        get() = if (ApplicationDelegate.isGlobalEventSearchEnabled()) {
            // Global search adds app_oid to the query so the global directory knows which app is
            // asking.
            CompassUriBuilder(CompassUriBuilder.UrlType.V3_GLOBAL_EVENT_LIST_DIRECTORY).apply {
                this.appendQueryParameter("agent", "android")
                this.appendQueryParameter("app_oid", CompassUriBuilder.getAppOid())
            }
        } else {
            CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_LIST_DIRECTORY).apply {
                this.appendQueryParameter("agent", "android")
            }
        }

    @VisibleForTesting
    fun createEndlessOnScrollListener() = object : EndlessOnScrollListener(recyclerView.layoutManager as LinearLayoutManager) {
        private var updateHeader = false
        override fun onLoadMore() {
            // Paging needs a host activity and an adapter; otherwise the call is ignored, but the
            // header still updates on the next scroll.
            if (activity != null && adapter != null) {

                adapter?.let {
                    // There are items to fetch more of, and there is paging information.
                    if (it.hasMore() && it.itemCount > 1) {
                        //Hide events list hint when loading next page
                        eventsListHint?.visibility = View.GONE
                        loader?.loadNextPage()
                    }
                }
            }
            // The offline header is updated on the next scroll rather than here, so the check does
            // not run on every load request.
            updateHeader = true
        }

        override fun onReachEnd() {
            // The hint is only shown at the real end of the list, when the adapter reports no more
            // pages.
            if (adapter?.let { !it.hasMore() } ?: false) {
                launch { showEventsListHint() }
            }
        }

        override fun onLeaveEnd() {
            launch { hideEventsListHint() }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // The header update is posted through the scope, and the flag is cleared so it runs
            // once per load.
            if (updateHeader) {
                launch { updateOfflineHeader() }
                updateHeader = false
            }
        }
    }

    // ==============================================================================================
    // LOADER CALLBACKS
    // ==============================================================================================

    inner class DownloadedEventsLoaderCallback : LoaderManager.LoaderCallbacks<Cursor> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
            // Only the oid column of events whose is_downloaded is 1 is loaded.
            return CursorLoader(requireContext(), AppContentProvider.getEventsUri(), arrayOf("oid"), "is_downloaded = ?", arrayOf("1"), null)
        }

        override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
            downloadedEventsUpdated(data)
        }

        override fun onLoaderReset(loader: Loader<Cursor>) {

        }
    }

    /**
     * This is the callback for the list of events when they are fetched.
     *
     * This implements the list of events being fetched from the loader, and sets the list
     * view with the events.
     */
    inner class LightWeightEventsLoaderCallback : LoaderManager.LoaderCallbacks<List<Any?>> {
        /**
         * Creates a new loader to load up the events.
         *
         * @return A new loader fetching more events for our adapter.
         */
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<Any?>> = createLoader()

        /**
         * Called when loading has finished with the results of the page.
         *
         * This method updates the adapter with the new data and resets the
         * end-of-list state of the load more listener.
         *
         * @param data The new data for the adapter, which contains the events from the loader.
         */
        override fun onLoadFinished(loader: Loader<List<Any?>>, data: List<Any?>?) {
            if (data != null) {
                // Remove the events list hint if showing after load
                hideEventsListHint()

                // Update the adapter's data and paging state.
                adapter?.let { a ->
                    a.setHasMore((loader as EventsListAsyncTaskLoader).hasMore())
                    a.swapData(data)
                }

                //The loading of new data has completed, notify the EndlessOnScrollListener
                loadMoreListener?.apply {
                    // The listener's end state is reset and checked again, since a short new page
                    // may already be at the end without any scroll.
                    resetAtEnd()
                    checkHasReachedEnd()
                }
            } else {//Couldn't load the results, show error view
                // A null result means loading failed, as opposed to an empty list.
                updateErrorView()
            }
            // The spinner is stopped whether the load succeeded or failed.
            swipeRefreshLayout.isRefreshing = false
        }

        /**
         * Resets the Loader's data so it can be recreated.
         */
        override fun onLoaderReset(loader: Loader<List<Any?>>) {
            swipeRefreshLayout.isRefreshing = false
            // The field is cleared so paging never calls a loader that the manager has reset.
            this@BaseEventListFragment.loader = null
        }
    }
    // ==============================================================================================
    // EVENT ACTION LISTENER
    // ==============================================================================================

    /**
     * EventAction callbacks for interacting with Events.
     *
     *
     * We ask the EventAction what it wants to do with the event.
     */
    inner class EventActionListener : IEventAction {
        /**
         * Opens the event, or downloads it first if it isn't downloaded yet.
         *
         * @param lightWeightEvent The event to open or download.
         * @param isDownloaded Whether the event is already downloaded.
         */
        override fun openEvent(lightWeightEvent: LightWeightEvent, isDownloaded: Boolean) {
            // The current search text is sent as the event short code, so an event found by code
            // can be opened through it.
            val shortcode = query
            logMetricForEventAction(if (isDownloaded) TrackedParameterValue.EVENT_ACTION_OPEN else TrackedParameterValue.EVENT_ACTION_DOWNLOAD, lightWeightEvent)

            if (!isDownloaded) {// If we download the event, set the data center it the same as the requested event
                // The data center is stored before download so the download talks to the event's
                // own data center.
                PreferencesHelper.setEventDataCenter(lightWeightEvent.oid, lightWeightEvent.dataCenter)
            }

            launch {
                // The login check runs on the IO dispatcher since looking up the user's event
                // login may hit storage.
                val isLoginNeeded = withContext(Dispatchers.IO) {
                     // Check whether the event requires a login the user doesn't have yet.
                    lightWeightEvent.isLoginRequired && !User.getInstance().isAuthenticatedInEvent(lightWeightEvent.oid)
                }

                // A locked event asks for a password only the first time it is opened; after that
                // the usual login, open or download path is used.
                if ("locked" == lightWeightEvent.type && !PreferencesHelper.hasEventOpenedBefore(lightWeightEvent.oid)) {
                    context?.let {
                        checkEventPassword(it,
                                shortcode,
                                lightWeightEvent,
                                isDownloaded,
                                this@BaseEventListFragment,
                                object : CheckPasswordDelegate {

                                    override val metricContext: TrackedParameterContext?
                                        get() = this@BaseEventListFragment.metricContext

                                    override fun onError(response: ErrorHttpResult) {
                                        CheckEventAccessDialog.newInstance(lightWeightEvent, metricContext, isDownloaded)
                                                .show(parentFragmentManager, null)
                                    }

                                    lateinit private var progressDialog: ThemedProgressDialogFragment

                                    override fun startProgress() {
                                        progressDialog = ThemedProgressDialogFragment().apply {
                                            setStyle(ThemedProgressDialogFragment.Style.APP)
                                            show(this@BaseEventListFragment.parentFragmentManager, "themed_progress_dialog_fragment")
                                        }
                                    }

                                    override fun stopProgress() {
                                        // stopProgress assumes startProgress ran first;
                                        // dismissAllowingStateLoss lets it close even after state
                                        // is saved.
                                        progressDialog.dismissAllowingStateLoss()
                                    }

                                    override fun onSucess(intent: Intent) {
                                        // host is checked because the password check may finish
                                        // after the fragment has detached.
                                        if (host != null) {
                                            startActivity(intent)
                                        }
                                    }
                                }
                        )
                    }
                } else if (isLoginNeeded) {
                    showSecureLoginPrompt(lightWeightEvent, shortcode)
                } else if (isDownloaded) {
                    startOpenEventIntent(lightWeightEvent)
                } else {
                    startDownloadEventIntent(lightWeightEvent, shortcode)
                }
            }
        }

        internal fun startDownloadEventIntent(lightWeightEvent: LightWeightEvent, shortCode: String?){
            context?.apply {
                startActivity(
                        downloadEventIntent(
                                this,
                                lightWeightEvent,
                                shortCode,
                                "",
                                metricContext
                        )
                )
            }
        }

        internal fun startOpenEventIntent(lightWeightEvent: LightWeightEvent){
            startActivity(openEventIntent(context, lightWeightEvent, null))
        }

        /**
         * Asks the user to confirm deleting the event.
         *
         * @param lightWeightEvent Event to be deleted.
         */
        override fun deleteEvent(lightWeightEvent: LightWeightEvent) {
            logMetricForEventAction(TrackedParameterValue.EVENT_ACTION_DELETE, lightWeightEvent)
            // Show a dialog to confirm deletion, after it is deleted, we are notified.
            EventDeletionConfirmDialog.newInstance(lightWeightEvent).apply {
                setOnDeletedListener(this@BaseEventListFragment)
                setOnDismissedListener(this@BaseEventListFragment)
                show(this@BaseEventListFragment.parentFragmentManager, EventDeletionConfirmDialog.TAG)
            }
        }

        private fun logMetricForEventAction(actionValue: TrackedParameterValue, event: LightWeightEvent) {
            AnalyticsEngine.logEventDirectoryMetrics(metricContext, TrackedActionType.EVENT_DIRECTORY_ACTION, event, actionValue)
        }
    }

    companion object {
        private const val EMPTY_STATE_VIEW_STATE = "emptyStateParcelable"
    }
}


/**
 * Removes the event and its local data from the db
 *
 * @param lightWeightEvent The LightWeightEvent to be removed from the db; nothing is removed if
 * its oid does not represent a stored Event
 */
@VisibleForTesting
suspend fun deleteEvent(lightWeightEvent: LightWeightEvent) {
    // Runs on the Default dispatcher so the database work stays off the caller's thread.
    withContext(Dispatchers.Default) {
        val eventOid = lightWeightEvent.oid
        // Returns without removing anything when no stored Event has this oid.
        val event: Event = SyncObject.findFirstByOid(Event::class.java, eventOid)
            ?: return@withContext
        // The event's related data, profile, survey token and preferences are cleared before the
        // Event row itself, so the Event is deleted last.
        EventRemovalTask(eventOid).removeEvent()
        User.getInstance().clearEventProfile(eventOid)
        SurveyRespondentAccessToken.clearRespondentForEvent(eventOid)
        PreferencesHelper.deleteLocalSharedPreferenceForEvent(eventOid)
        event.delete()
    }
}
