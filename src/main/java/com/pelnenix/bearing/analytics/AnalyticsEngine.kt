/*
 * Collects app, event-session and page-view analytics and sends each action as JSON through a
 * Mixpanel-backed SharedTracker that is built on first use. Static companion functions build a
 * TrackedParameterMap for one action and pass it to the singleton's onLogAction. onLogAction
 * starts the app session if needed, fills in shared defaults (event, authentication, layout,
 * release version) and hands the JSON to track. The singleton also holds running state: the open
 * event session with its sync and notification counters, one buffered page view, the banner ids
 * seen on that page, and per-type counters that are summed into APP_SESSION_ENDED. The buffered
 * page view is logged only when a different page replaces it or the app session ends.
 * startAnalytics and stopAnalytics bracket an app session; stopping logs the buffered page, the
 * app up time and any open event session, then flushes the tracker.
 */
package com.pelnenix.bearing.analytics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.webkit.URLUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Asset
import com.pelnenix.bearing.client.model.EntityMetadata
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LaunchItem
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.model.OpenedEvent
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.db.DataMigrationManager
import com.pelnenix.util.CCLogger
import com.pelnenix.util.StringUtility
import com.pelnenix.util.analytics.MixpanelSharedTracker
import com.pelnenix.util.analytics.SharedTracker
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType
import com.pelnenix.util.analytics.TrackedParameterValue
import com.pelnenix.util.coroutines.work
import com.pelnenix.util.date.DateUtility
import com.mixpanel.android.mpmetrics.MixpanelAPI
import java.util.Date
import java.util.Hashtable
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds mutable analytics state for the process; the companion's instance is the single object
 * that every static entry point uses, and track is open and protected, so a subclass can replace
 * how the JSON is sent.
 */
@Suppress("SameParameterValue")
open class AnalyticsEngine {

    /**
     * Durations reported by logDownSyncDuration during the current event session; sorted when the
     * session ends to read the minimum and maximum, then cleared.
     */
    private var downSyncDurations = arrayListOf<Long>()
    /**
     * This counter and the next three sum row changes, down-sync runs, failures and big syncs from
     * the companion's increment functions for the current event session; resetDownSyncLogs zeroes
     * them after EVENT_SESSION_ENDED is logged.
     */
    private var downSyncRowChangesCount = 0
    private var downSyncCount = 0
    private var downSyncFailureCount = 0
    private var bigSyncCount = 0
    /**
     * Event whose session is open; its oid decides whether a newly selected event ends the current
     * session, and it supplies the event fields of EVENT_SESSION_ENDED.
     */
    private var activeEvent: Event? = null
    /**
     * Start of the current event session, used for its DURATION and set to null once that duration
     * is read.
     */
    private var eventStartDate: Date? = null
    /**
     * Per-app-session counts keyed by the parameter they are reported under; track adds one per
     * counted action, banner views add their page's banner total, and logAppUpTime copies and then
     * clears them.
     */
    private val trackedParamCount = Hashtable<TrackedParameterType, Int>()
    /**
     * True between EVENT_SESSION_STARTED and EVENT_SESSION_ENDED; it keeps either one from being
     * logged twice.
     */
    private var eventStarted = false
    /**
     * Start of the app session, used for the DURATION of APP_SESSION_ENDED; onStartAnalytics
     * resets it and track sets it if it is still null.
     */
    private var appStartDate: Date? = null
    /**
     * Action type of the buffered page view; it is both the action the page is logged under and
     * the key of its start time in eventPageDuration.
     */
    private var currentPageViewMetricAction: TrackedActionType? = null

    /**
     * VIEW_TITLE of the buffered page; null or event_extras means the page is not logged. Before
     * it is replaced, it becomes the next page's ACTION_CONTEXT, and auth metrics use it as
     * AUTH_SOURCE.
     */
    private var currentPageTitle: String? = null
    /**
     * Page start times keyed by action type, so pages with the same action type share one slot and
     * a later view overwrites the earlier start.
     */
    private val eventPageDuration = HashMap<TrackedActionType?, Date>()
    /**
     * Kept so that prepare registers the user-update receiver only once.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Set once APP_SESSION_STARTED is logged and cleared at the end of onStopAnalytics; while it
     * is false, every onLogAction first tries to start the session.
     */
    private var hasStarted = false

    /**
     * Notification counts for the current event session, zeroed when a session starts and reported
     * when it ends.
     */
    private var totalUnreadNotifications = 0
    private var tappedUnreadNotifications = 0

    // Parameters of the last page view, used to skip repeated page views
    private var bufferedPageViewParams: HashMap<String, Any?>? = HashMap()
    /**
     * Tracked parameters of the buffered page view, waiting to be logged when the next distinct
     * page view arrives or the app session ends; null after clearAllPageViewedVariables.
     */
    private var bufferedPageViewParameterMap: TrackedParameterMap? = null
    /**
     * One-shot flag consumed by the next page view that is not a repeat: on tablets it adds
     * FROM_MENU, otherwise it makes event_extras that page's ACTION_CONTEXT.
     */
    val nextPageViewFromMenu = AtomicBoolean(false)
    /**
     * Banner ids seen on the buffered page, capped at 20 by addBannerOid, which matches the
     * initial capacity; emptied each time the page is flushed.
     */
    private val bannersForCurrentPage: ArrayList<String> by lazy {
        ArrayList(20)
    }

    /**
     * Sets up the singleton before use. Reading sharedTracker builds the tracker on first access,
     * so the null check also creates it; a null result marks startup as failed, and track then
     * drops every action.
     */
    fun prepare() {
        if (sharedTracker == null) {
            CCLogger.error(TAG, "onStartCommand: ", "error initializing metrics")
            errorOnStartup = true
        }
        // Loads metricId once here; the receiver below reloads it on each user update.
        if (metricId == null) {
            resetMetricId()
        }
        if (receiver == null) {
            // Refresh the metric id whenever the user is updated
            val userUpdatedReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    resetMetricId()
                }
            }
            // Registered on the local broadcast manager, so only broadcasts of that action sent
            // inside this process reach it.
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .registerReceiver(userUpdatedReceiver, IntentFilter("com.pelnenix.userUpdated"))
            receiver = userUpdatedReceiver
        }
    }

    /**
     * Returns the buffered map, creating and storing an empty one when none exists;
     * logBufferedPageViewed reads an empty map as no page to log.
     */
    private fun getOrCreateBufferedPageViewParameterMap(): TrackedParameterMap =
        bufferedPageViewParameterMap ?: TrackedParameterMap().also { bufferedPageViewParameterMap = it }

    /**
     * Called from onStartAnalytics after hasStarted is already true, so the nested onLogAction
     * does not try to start the session again.
     */
    private fun logAppSessionStartedFirstTime(isFirstTime: Boolean) {
        val metricAction = TrackedActionType.APP_SESSION_STARTED
        val trackedParameterMap = TrackedParameterMap()
        trackedParameterMap[TrackedParameterType.FIRST_TIME] = isFirstTime
        logAction(metricAction, trackedParameterMap)
    }

    /**
     * Logs a directory action for the event with this oid; when no Event matches, nothing is
     * logged. The event's own oid, short name, features and time zone go into the map, so
     * onLogAction keeps them instead of its defaults.
     */
    protected fun onLogEventDirectoryMetrics(context: TrackedParameterContext?, metricName: TrackedActionType?, eventOid: String?) {
        val event: Event = SyncObject.findFirstByOid(Event::class.java, eventOid) ?: return
        val paramMap = TrackedParameterMap()
        paramMap[TrackedParameterType.EVENT_OID] = event.oid
        paramMap[TrackedParameterType.EVENT_SHORTNAME] = event.shortName
        paramMap[TrackedParameterType.EVENT_FEATURES] = event.features
        //Log the time zone info
        paramMap[TrackedParameterType.TIME_ZONE] =
            TimeZoneDisplay.getTimeZoneDisplayType(event.oid)
        if (null != context) paramMap[TrackedParameterType.ACTION_CONTEXT] = context
        onLogAction(metricName, paramMap)
    }

    /**
     * Variant for a lightweight event: when the event is present it adds the oid, the privacy
     * level and PREVIEW as TRUE or FALSE values. With a null event, only context and action are
     * set, and onLogAction fills the event fields from its defaults.
     */
    protected fun onLogEventDirectoryMetrics(
        context: TrackedParameterContext?,
        metricName: TrackedActionType?,
        event: LightWeightEvent?,
        actionValue: TrackedParameterValue?
    ) {
        val paramMap = TrackedParameterMap()
        if (null != event) {
            paramMap[TrackedParameterType.EVENT_OID] = event.oid
            paramMap[TrackedParameterType.PRIVACY_LEVEL] = event.privacyLevelForMetric
            paramMap[TrackedParameterType.PREVIEW] =
                if (event.isPreview) TrackedParameterValue.TRUE else TrackedParameterValue.FALSE
        }
        if (null != context) paramMap[TrackedParameterType.ACTION_CONTEXT] = context
        if (null != actionValue) paramMap[TrackedParameterType.ACTION] = actionValue
        onLogAction(metricName, paramMap)
    }

    /**
     * Builds the event fields from activeEvent, or returns an empty map when no session is open.
     * TIME_ZONE here is the raw display type; onLogAction adds its lowercased time zone only when
     * the key is missing, so this value is kept.
     */
    fun buildBaseTrackedEventParameters(): TrackedParameterMap {
        val params = TrackedParameterMap()
        activeEvent?.let {
            params[TrackedParameterType.EVENT_OID] = it.oid
            params[TrackedParameterType.EVENT_SHORTNAME] = it.shortName
            params[TrackedParameterType.EVENT_FEATURES] = it.features
            params[TrackedParameterType.TIME_ZONE] =
                TimeZoneDisplay.getTimeZoneDisplayType(it.oid)
        }
        return params
    }

    /**
     * Opens an event session. Example: with event A's session open and B selected, A's session is
     * ended and logged first, which clears eventStarted; then B becomes active and
     * EVENT_SESSION_STARTED is logged.
     */
    fun onLogEventSessionStarted(selectedEvent: Event?) {
        if (null == selectedEvent) return
        val activeEventOid = activeEvent?.oid
        if (null != activeEventOid && activeEventOid.isNotEmpty() && activeEventOid != selectedEvent.oid) {
            logEventSessionEnded()
        }
        activeEvent = selectedEvent
        // With a session already open, only activeEvent changes and no second start is logged.
        if (eventStarted) return
        eventStarted = true
        val params = TrackedParameterMap()
        eventStartDate = Date()
        totalUnreadNotifications = 0
        tappedUnreadNotifications = 0
        // The map is empty; onLogAction adds the selected event's features and time zone and the
        // opened event's oid and short name.
        onLogAction(TrackedActionType.EVENT_SESSION_STARTED, params)
    }

    /**
     * Closes the open event session and does nothing when none is open. Example: durations 300,
     * 120 and 450 sort to 120, 300, 450, giving SYNC_TOTAL_TIME 870, SYNC_MIN_TIME 120 and
     * SYNC_MAX_TIME 450; with no durations, the min and max keys are left out.
     */
    protected fun onLogEventSessionEnded() {
        if (!eventStarted) {
            return
        }
        val params = buildBaseTrackedEventParameters()
        if (eventStartDate != null) {
            params[TrackedParameterType.DURATION] =
                DateUtility.getElapsedTimeInSecondsSinceCreation(eventStartDate, true)
            eventStartDate = null
        }
        params[TrackedParameterType.TOTAL_UNREAD_NOTIFICATIONS] = totalUnreadNotifications
        params[TrackedParameterType.TAPPED_UNREAD_NOTIFICATIONS] = tappedUnreadNotifications
        // Sorting puts the shortest duration first and the longest last, for the min and max
        // below.
        downSyncDurations.sort()
        params[TrackedParameterType.SYNC_TOTAL_TIME] = downSyncDurations.sum()
        params[TrackedParameterType.SYNC_COUNT] = downSyncCount
        params[TrackedParameterType.SYNC_TOTAL_RECORDS] = downSyncRowChangesCount
        params[TrackedParameterType.SYNC_TOTAL_FAILURES] = downSyncFailureCount
        if (downSyncDurations.size > 0) {
            params[TrackedParameterType.SYNC_MIN_TIME] = downSyncDurations.first()
            params[TrackedParameterType.SYNC_MAX_TIME] = downSyncDurations.last()
        }
        params[TrackedParameterType.SYNC_TOTAL_BIG_SYNCS] = bigSyncCount
        logAction(TrackedActionType.EVENT_SESSION_ENDED, params)
        // The counters are cleared only after the log, so the ended session reports them and the
        // next session starts from zero.
        resetDownSyncLogs()
        activeEvent = null
        eventStarted = false
    }

    /**
     * Zeroes every down-sync statistic for the next event session.
     */
    private fun resetDownSyncLogs() {
        downSyncDurations.clear()
        downSyncRowChangesCount = 0
        downSyncFailureCount = 0
        downSyncCount = 0
        bigSyncCount = 0
    }

    /**
     * Logs the buffered page view, if there is one. It is synchronized on the instance, as
     * addBannerOid is, so no banner is added while the list is read and cleared. The start time is
     * removed even when the page is then skipped, so a skipped page leaves no start time behind.
     */
    @Synchronized
    private fun logBufferedPageViewed() {
        val params = getOrCreateBufferedPageViewParameterMap().let {
            if (it.isEmpty()) {
                null
            } else {
                it
            }
        }
        params ?: return
        val startDate = eventPageDuration.remove(currentPageViewMetricAction)
        if (null != startDate) {
            val duration = DateUtility.getElapsedTimeInSecondsSinceCreation(startDate, true)
            params[TrackedParameterType.DURATION] = duration
        }
        // Only pages with a title other than the event extras are logged; their banners are
        // dropped with them
        if (null == currentPageTitle || currentPageTitle == "event_extras") {
            bannersForCurrentPage.clear()
            return
        }

        // Dump the list of viewed banners into the tracking params
        // Increment the global count for this page
        val bannersOnPage = bannersForCurrentPage
        // Example: banners b1 and b2 become the string "b1, b2" with joinToString's default
        // separator and add 2 to BANNER_IMPRESSION_COUNT; with no banners, the CSV is null and the
        // count grows by 0.
        val bannersViewedCsv = if (bannersOnPage.isNotEmpty()) {
            bannersOnPage.joinToString()
        } else {
            null
        }

        params[TrackedParameterType.BANNER_OIDS_VIEWED] = bannersViewedCsv
        incrementTrackedParameterCount(TrackedParameterType.BANNER_IMPRESSION_COUNT, bannersOnPage.size)
        // Logged under the page's own action type, so track also adds to PAGE_VIEWS_COUNT when
        // that type is EVENT_PAGE_VIEWED or APP_PAGE_VIEWED.
        onLogAction(currentPageViewMetricAction, params)
        bannersOnPage.clear()
    }

    /**
     * Logs the previously buffered page, then buffers this one. A page is therefore logged only
     * when a different page arrives, with its duration measured up to that moment.
     */
    protected fun onPageViewed(
        actionType: TrackedActionType,
        type: TrackedParameterType,
        tableName: String?,
        arguments: Bundle?,
        valueMap: TrackedParameterMap?
    ) {
        // Check if the pageview is a repeat
        val pageViewParamsDupe = hashMapOf<String, Any?>(
            "actionType" to actionType,
            "type" to type,
            "tableName" to tableName,
            "arguments" to arguments,
            "stringValues" to valueMap,
        )
        // Map equality compares each value with its own equals, so the arguments Bundle and
        // valueMap decide what counts as a repeat. A repeat returns before any state changes: the
        // buffered page keeps its original start time and is not logged twice.
        if (bufferedPageViewParams?.isNotEmpty() == true &&
            bufferedPageViewParams == pageViewParamsDupe
        ) {
            return
        }

        // Actually log the pageview
        logBufferedPageViewed()

        // Update the buffered page for the future pageviews
        bufferedPageViewParameterMap =
            setTrackedParameterMapForPageViewed(type, tableName, arguments, valueMap)
        // The menu flag is read only here and cleared after use; on phones, the event_extras title
        // set here becomes this page's ACTION_CONTEXT in the next steps and is then replaced.
        if (nextPageViewFromMenu.get()) {
            if (ApplicationDelegate.isTablet()) {
                bufferedPageViewParameterMap?.put(TrackedParameterType.FROM_MENU, true)
            } else {
                currentPageTitle = "event_extras"
            }
            nextPageViewFromMenu.set(false)
        }
        bufferedPageViewParams = pageViewParamsDupe
        // currentPageTitle still holds the previous page's title, or event_extras, which becomes
        // this page's ACTION_CONTEXT before the title switches to this page's VIEW_TITLE.
        currentPageTitle?.also { bufferedPageViewParameterMap?.put(TrackedParameterType.ACTION_CONTEXT, it) }
        // A missing VIEW_TITLE leaves the title null, so this page is skipped when it is flushed.
        currentPageTitle = bufferedPageViewParameterMap?.get(TrackedParameterType.VIEW_TITLE) as String?
        currentPageViewMetricAction = actionType
        // Start time for this page's duration; it overwrites any earlier start under the same
        // action type.
        eventPageDuration[actionType] = Date()
    }

    /**
     * Builds the tracked map for one page. Later writes win: stringValues entries can replace the
     * computed table name and oid, and TYPE, written last, replaces any TYPE from stringValues.
     */
    private fun setTrackedParameterMapForPageViewed(
        type: TrackedParameterType?,
        tableName: String?,
        arguments: Bundle?,
        stringValues: TrackedParameterMap?
    ): TrackedParameterMap {
        val params = TrackedParameterMap()
        // tableName can be:
        //  - The specific tableName provided into this object
        //  OR
        //  - The tableName packaged inside the primary arguments bundle
        var canonicalTableName = buildTableNameValue(tableName, arguments)

        // Fallback used when neither a non-empty tableName nor a listName and listLevel pair was
        // given; this value is taken as stored, without baseTableNameFor.
        if (canonicalTableName == null) {
            canonicalTableName = arguments?.getString("tableName")
        }
        if (canonicalTableName != null) {
            params[TrackedParameterType.ENTITY_TABLE_NAME] = canonicalTableName
        }
        if (arguments != null) {
            val oid = arguments.getString("oid")
            if (oid != null) {
                params[TrackedParameterType.ENTITY_RECORD_OID] = oid
            }
        }
        if (stringValues != null) {
            for (entry in stringValues.entries) {
                params[entry.key] = entry.value
            }
        }
        if (type != null) {
            params[TrackedParameterType.TYPE] = type
        }
        return params
    }

    /**
     * Returns the base table name for a non-empty tableName; otherwise it joins listName and
     * listLevel from the arguments. Example: listName speakers and listLevel 2 give speakers-2; if
     * either is missing or empty, the result is null.
     */
    private fun buildTableNameValue(tableName: String?, arguments: Bundle?): String? {
        var table: String? = null
        if (tableName != null && tableName.isNotEmpty()) {
            table = EntityMetadata.baseTableNameFor(tableName)
        } else if (null != arguments) {
            val listName = arguments.getString("listName")
            val listLevel = arguments.getString("listLevel")
            val eventDirectoryTable = "$listName-$listLevel"
            if (!listName.isNullOrEmpty() && !listLevel.isNullOrEmpty()) {
                table = eventDirectoryTable
            }
        }
        return table
    }

    /**
     * Logs the URL exactly as given; the companion's logExternalLinkViewed decides which URL
     * reaches here.
     */
    protected fun onLogExternalWebPageMetrics(context: TrackedParameterContext, url: String?) {
        val params = buildBaseTrackedParameters(context)
        params[TrackedParameterType.LINK_URL] = url
        logAction(TrackedActionType.EVENT_EXTERNAL_LINK_VIEWED, params)
    }

    /**
     * Records who shared a contact and who received, accepted or ignored it, choosing the key for
     * the second oid by the action. Any other action, such as EVENT_CONTACT_REMOVED, is logged
     * with an empty map but still adds to CONTACT_SHARED_COUNT in track.
     */
    protected fun onLogContactShare(
        metricAction: TrackedActionType?,
        fromContactOid: String?,
        toContactOid: String?
    ) {
        val params = TrackedParameterMap()
        when (metricAction) {
            TrackedActionType.EVENT_CONTACT_SHARED -> {
                params[TrackedParameterType.SHARER_OID] = fromContactOid
                params[TrackedParameterType.CONTACT_OID] = toContactOid
            }

            TrackedActionType.EVENT_CONTACT_ACCEPTED -> {
                params[TrackedParameterType.SHARER_OID] = fromContactOid
                params[TrackedParameterType.ACCEPTER_OID] = toContactOid
            }

            TrackedActionType.EVENT_CONTACT_IGNORED -> {
                params[TrackedParameterType.SHARER_OID] = fromContactOid
                params[TrackedParameterType.IGNORER_OID] = toContactOid
            }

            else -> {}
        }
        logAction(metricAction, params)
    }

    /**
     * Goes through the companion's logDataExport, which calls onLogDataExport on the singleton.
     */
    protected fun onLogContactExport(context: TrackedParameterContext, exportCount: Int) {
        logDataExport(TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_CONTACTS, context, exportCount)
    }

    /**
     * appendDEGContext runs after ACTION_CONTEXT is set, so when its flag is on it replaces the
     * caller's context. getMetricId loads the id first if it is null.
     */
    private fun onLogDataExport(
        exportType: TrackedParameterValue?,
        context: TrackedParameterContext?,
        exportCount: Int
    ) {
        val params = TrackedParameterMap()
        params[TrackedParameterType.TYPE] = exportType
        params[TrackedParameterType.ACTION_CONTEXT] = context
        params[TrackedParameterType.EXPORT_COUNT] = exportCount
        params[TrackedParameterType.METRIC_ID] = getMetricId()
        appendDEGContext(params)
        logAction(TrackedActionType.EVENT_DATA_EXPORT, params)
    }

    /**
     * The companion's logBookmarkMetrics converts the table name with baseTableNameFor before
     * calling this; EVENT_BOOKMARK_CREATED also adds to BOOKMARK_COUNT in track.
     */
    fun onLogBookmarkMetrics(
        metricName: TrackedActionType?,
        context: TrackedParameterContext,
        entityTableName: String?,
        entityRecordOid: String?
    ) {
        val params = buildBaseTrackedParameters(context)
        params[TrackedParameterType.ENTITY_TABLE_NAME] = entityTableName
        params[TrackedParameterType.ENTITY_RECORD_OID] = entityRecordOid
        onLogAction(metricName, params)
    }

    /**
     * Common path for every logged action. The first action of an app session calls
     * onStartAnalytics, whose APP_SESSION_STARTED re-enters this method after hasStarted is set.
     * Values the caller already put for event features, time zone, oid and short name are kept;
     * authentication status, layout and release version are always overwritten.
     */
    internal fun onLogAction(action: TrackedActionType?, params: TrackedParameterMap?) {
        if (!hasStarted)
            onStartAnalytics()
        val map = params ?: TrackedParameterMap()
        val isAuthenticated = AuthenticationHelper.isAuthenticated()
        // The opened event supplies the default oid and short name, and its oid is also the one
        // checked for the profile's visibility.
        val event = OpenedEvent()
        // The selected event supplies features and a time zone lowercased with the default locale,
        // each only when the caller left it out.
        val selectedEvent = Event.getSelectedEvent()
        if (null != selectedEvent) {
            if (!map.containsKey(TrackedParameterType.EVENT_FEATURES))
                map[TrackedParameterType.EVENT_FEATURES] =
                    selectedEvent.features
            if (!map.containsKey(TrackedParameterType.TIME_ZONE))
                map[TrackedParameterType.TIME_ZONE] =
                    TimeZoneDisplay.getTimeZoneDisplayType(selectedEvent.oid)
                        .toString().lowercase(Locale.getDefault())
        }
        if (!map.containsKey(TrackedParameterType.EVENT_OID))
            map[TrackedParameterType.EVENT_OID] = event.oid
        if (!map.containsKey(TrackedParameterType.EVENT_SHORTNAME))
            map[TrackedParameterType.EVENT_SHORTNAME] = event.shortName
        map[TrackedParameterType.AUTHENTICATION_STATUS] = isAuthenticated
        if (isAuthenticated) {
            map[TrackedParameterType.PROFILE_STATUS] =
                if (User.getInstance().isVisibleOnAttendeeList(event.oid))
                    TrackedParameterValue.PROFILE_STATUS_VISIBLE
                else
                    TrackedParameterValue.PROFILE_STATUS_HIDDEN
        }

        // Set layout
        if (ApplicationDelegate.isTablet()) {
            map[TrackedParameterType.LAYOUT] = TrackedParameterValue.LAYOUT_TABLET
        } else {
            map[TrackedParameterType.LAYOUT] = TrackedParameterValue.LAYOUT_MOBILE
        }

        // Set release version
        map[TrackedParameterType.RELEASE_VERSION] = getReleaseVersion()
        // Converted to JSON here, so track receives the finished object.
        track(action, map.toJSON())
    }

    /**
     * Sends one action. After a failed startup it returns null without sending; otherwise it
     * returns the params it sent, or null when there is no tracker. Counting happens before
     * sending, so the per-type totals include every action handed to the tracker.
     */
    protected open fun track(action: TrackedActionType?, params: JSONObject?): JSONObject? =
        if (errorOnStartup) {
            null
        } else {
            // Sets the app start only if onStartAnalytics has not, so the up time always has a
            // starting point.
            if (null == appStartDate) appStartDate = Date()
            sharedTracker?.let {
                incrementTrackedParameterCount(action)
                it.track(action.toString(), params)
                params
            }
        }

    /**
     * Starts an app session. appStartDate is reset on every call, even when a session is already
     * running. Without a metric id or a tracker, it returns before setting hasStarted, so the next
     * onLogAction tries again.
     */
    @Synchronized
    protected fun onStartAnalytics() {
        appStartDate = Date()
        metricId ?: return
        sharedTracker ?: return
        if (!hasStarted) {
            hasStarted = true
            logAppSessionStartedFirstTime(PreferencesHelper.getIsFirstLoad())
        }
    }

    /**
     * Ends an app session; after a failed startup, nothing is logged or flushed.
     */
    private fun onStopAnalytics() {
        // hasStarted is cleared last so the next action after a stop begins a new app session;
        // cleared earlier, the session-end logging below would start a new session first.
        if (errorOnStartup)
            return
        // The app session end is logged before any open event session is closed, and both before
        // the flush, so the flush covers both.
        logAppUpTime()
        if (null != activeEvent)
            onLogEventSessionEnded()

        // flush
        sharedTracker?.flush()
        hasStarted = false
    }

    /**
     * Logs APP_SESSION_ENDED. The buffered page is logged first so its view and banner impressions
     * are in the counters; then the page state is cleared so the next session starts without a
     * buffered page.
     */
    fun logAppUpTime() {
        logBufferedPageViewed()
        clearAllPageViewedVariables()
        val params = TrackedParameterMap()
        params[TrackedParameterType.FIRST_TIME] = PreferencesHelper.getIsFirstLoad()

        appStartDate?.run {
            params[TrackedParameterType.DURATION] =
                DateUtility.getElapsedTimeInSecondsSinceCreation(this, true)
        }

        // Each counter starts at 0 so it is always present, and setTrackedParameterCounts then
        // overwrites it with the real total. Example: 4 page views and no bookmarks give
        // PAGE_VIEWS_COUNT 4 and BOOKMARK_COUNT 0.
        trackedParamCount.also {
            params[TrackedParameterType.PAGE_VIEWS_COUNT] =
                it[TrackedParameterType.PAGE_VIEWS_COUNT] ?: 0
            params[TrackedParameterType.CONTACT_SHARED_COUNT] =
                it[TrackedParameterType.CONTACT_SHARED_COUNT] ?: 0
            params[TrackedParameterType.NOTES_TAKEN_COUNT] =
                it[TrackedParameterType.NOTES_TAKEN_COUNT] ?: 0
            params[TrackedParameterType.SCHEDULED_ITEM_COUNT] =
                it[TrackedParameterType.SCHEDULED_ITEM_COUNT] ?: 0
            params[TrackedParameterType.BOOKMARK_COUNT] =
                it[TrackedParameterType.BOOKMARK_COUNT] ?: 0
            params[TrackedParameterType.REMINDER_COUNT] =
                it[TrackedParameterType.REMINDER_COUNT] ?: 0
            params[TrackedParameterType.BANNER_IMPRESSION_COUNT] =
                it[TrackedParameterType.BANNER_IMPRESSION_COUNT] ?: 0
        }
        // Clears the first-load flag only after FIRST_TIME has been read into the params above.
        PreferencesHelper.setIsFirstLoad(false)
        // Copies and empties the counters before logging, so counting starts from zero for the
        // next session.
        setTrackedParameterCounts(params)
        logAction(TrackedActionType.APP_SESSION_ENDED, params)
    }

    /**
     * Drops the buffered page, its title, its action type and all start times; the repeat-check
     * map is emptied in place, so the next page view is never treated as a repeat.
     */
    private fun clearAllPageViewedVariables() {
        bufferedPageViewParameterMap = null
        bufferedPageViewParams?.clear()
        currentPageTitle = null
        currentPageViewMetricAction = null
        eventPageDuration.clear()
    }

    /**
     * Maps a counted action to the counter it increments; any other action, including null, maps
     * to null and is not counted.
     */
    private fun getTrackedParam(metricAction: TrackedActionType?): TrackedParameterType? {
        return when (metricAction) {
            TrackedActionType.EVENT_CONTACT_SHARED,
            TrackedActionType.EVENT_CONTACT_ACCEPTED,
            TrackedActionType.EVENT_CONTACT_IGNORED,
            TrackedActionType.EVENT_CONTACT_REMOVED-> TrackedParameterType.CONTACT_SHARED_COUNT

            TrackedActionType.EVENT_BOOKMARK_CREATED -> TrackedParameterType.BOOKMARK_COUNT

            TrackedActionType.EVENT_NOTE_TAKEN -> TrackedParameterType.NOTES_TAKEN_COUNT

            TrackedActionType.EVENT_PAGE_VIEWED,
            TrackedActionType.APP_PAGE_VIEWED -> TrackedParameterType.PAGE_VIEWS_COUNT

            TrackedActionType.EVENT_REMINDER_SET -> TrackedParameterType.REMINDER_COUNT

            TrackedActionType.EVENT_SCHEDULE_ITEM -> TrackedParameterType.SCHEDULED_ITEM_COUNT

            else -> null
        }
    }

    /**
     * Adds one to the action's counter, if it has one.
     */
    private fun incrementTrackedParameterCount(metricAction: TrackedActionType?) {
        val countType = getTrackedParam(metricAction)
        countType?.also { incrementTrackedParameterCount(it, 1) }
    }

    /**
     * Adds incrementNumber to a counter, treating a missing entry as 0; for example, a first page
     * with 3 banners sets BANNER_IMPRESSION_COUNT to 3.
     */
    private fun incrementTrackedParameterCount(
        countType: TrackedParameterType,
        incrementNumber: Int
    ) {
        trackedParamCount[countType] = (trackedParamCount[countType] ?: 0) + incrementNumber
    }

    /**
     * putAll overwrites the zero defaults that logAppUpTime wrote.
     */
    private fun setTrackedParameterCounts(params: TrackedParameterMap) {
        params.putAll(trackedParamCount)
        trackedParamCount.clear()
    }

    /**
     * Any orientation other than landscape or portrait gives a null name, which removes the
     * Orientation super property.
     */
    private fun onUpdateOrientation(orientation: Int) {
        var orientationName: String? = null
        when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> orientationName = "Landscape"
            Configuration.ORIENTATION_PORTRAIT -> orientationName = "Portrait"
        }
        registerOrientationSuperProperty(orientationName)
    }

    /**
     * Super properties are attached by the tracker to later events. A null or empty name
     * unregisters the property; a failed JSON put is logged, and the object is registered as
     * built.
     */
    private fun registerOrientationSuperProperty(orientation: String?) {
        sharedTracker ?: return
        if (orientation.isNullOrEmpty()) {
            sharedTracker?.unregisterSuperProperty("Orientation")
            return
        }
        val registrationProperties = JSONObject()
        try {
            registrationProperties.put("Orientation", orientation)
        } catch (e: JSONException) {
            CCLogger.error(
                TAG,
                "registerOrientationSuperProperty: ",
                "failed to register variable properties",
                e
            )
        }
        sharedTracker?.registerSuperProperties(registrationProperties)
    }

    /**
     * Static entry points and process-wide state shared with the singleton.
     */
    companion object {
        val TAG: String = AnalyticsEngine::class.java.simpleName
        /**
         * The single engine used by every static entry point, created on first use.
         */
        val instance by lazy {
            AnalyticsEngine()
        }
        /**
         * Read when the companion is first initialized, so ApplicationDelegate must already have a
         * context by then.
         */
        private val applicationContext: Context = ApplicationDelegate.getContext()
        /**
         * Sent with data exports and used to identify the tracker; null until resetMetricId or
         * getMetricId loads it.
         */
        private var metricId: String? = null
        private var releaseVersion: String? = null
        /**
         * Set when the tracker could not be created or its super properties failed; track then
         * drops every action.
         */
        private var errorOnStartup = false

        @JvmStatic
        @JvmOverloads
        fun logAction(metricAction: TrackedActionType?, params: TrackedParameterMap?, event: Event? = null) {
            val map = params ?: TrackedParameterMap()
            if (null != event) {
                map[TrackedParameterType.EVENT_OID] = event.oid
                map[TrackedParameterType.EVENT_SHORTNAME] = event.shortName
            }
            instance.onLogAction(metricAction, map)
        }

        /**
         * Caches the release version string resource and loads it again whenever the cache is null
         * or empty.
         */
        private fun getReleaseVersion(): String? {
            if (releaseVersion.isNullOrEmpty()) {
                releaseVersion = applicationContext.getString(R.string.cc_release_version)
            }
            return releaseVersion
        }

        /**
         * Clears the cache and loads the value from resources again.
         */
        @JvmStatic
        fun resetReleaseVersion() {
            releaseVersion = null
            getReleaseVersion()
        }

        /**
         * Takes the metric id from the current user unless DataMigrationManager reports that a
         * database recopy is needed. If that gives null or empty, the device id is used and the
         * tracker is identified with it; the user's own id does not call identify here.
         */
        @JvmStatic
        fun resetMetricId() {
            metricId = null
            if (!DataMigrationManager.getInstance().databaseRecopyNeeded()) {
                metricId = User.getInstance().metricId
            }
            if (metricId.isNullOrEmpty()) {
                metricId = PreferencesHelper.getDeviceId()
                sharedTracker?.run {
                    identify(metricId)
                    identifyPeople(metricId)
                }
            }
        }

        /**
         * Loads the id when it is null; an empty string is returned as it is, since only null
         * triggers a reload.
         */
        @JvmStatic
        fun getMetricId(): String? {
            if (null == metricId) {
                resetMetricId()
            }
            return metricId
        }

        /**
         * Except for logout, the current page title becomes AUTH_SOURCE when there is one; sign-in
         * also puts AUTH_PROVIDER with a null value.
         */
        @JvmStatic
        fun logAuthMetrics(value: TrackedParameterValue) {
            val action = TrackedActionType.ACCOUNT_AUTH
            val params = TrackedParameterMap()
            params[TrackedParameterType.AUTH_ACTION] = value
            if (value != TrackedParameterValue.AUTH_ACTION_LOGOUT) {
                instance.currentPageTitle?.run {
                    params[TrackedParameterType.AUTH_SOURCE] = this
                }
            }
            if (value == TrackedParameterValue.AUTH_ACTION_SIGN_IN) {
                params[TrackedParameterType.AUTH_PROVIDER] = null
            }
            logAction(action, params)
        }


        /**
         * This wrapper and the next one forward to the singleton's event directory logging.
         */
        @JvmStatic
        fun logEventDirectoryMetrics(
            context: TrackedParameterContext?,
            metricName: TrackedActionType?,
            eventOid: String?
        ) {
            instance.onLogEventDirectoryMetrics(context, metricName, eventOid)
        }

        @JvmStatic
        fun logEventDirectoryMetrics(
            context: TrackedParameterContext?,
            metricName: TrackedActionType?,
            event: LightWeightEvent?,
            actionValue: TrackedParameterValue?
        ) {
            instance.onLogEventDirectoryMetrics(context, metricName, event, actionValue)
        }

        /**
         * Same fields as the instance buildBaseTrackedEventParameters, but for an event passed in,
         * as survey logging does; returns an empty map for null.
         */
        private fun buildBaseTrackedEventParameters(event: Event?): TrackedParameterMap {
            val params = TrackedParameterMap()
            if (null != event) {
                params[TrackedParameterType.EVENT_OID] = event.oid
                params[TrackedParameterType.EVENT_SHORTNAME] = event.shortName
                params[TrackedParameterType.EVENT_FEATURES] = event.features
                params[TrackedParameterType.TIME_ZONE] =
                    TimeZoneDisplay.getTimeZoneDisplayType(event.oid)
            }
            return params
        }

        /**
         * Starts a map holding only ACTION_CONTEXT, which the other builders extend.
         */
        protected fun buildBaseTrackedParameters(context: TrackedParameterContext): TrackedParameterMap {
            val params = TrackedParameterMap()
            params[TrackedParameterType.ACTION_CONTEXT] = context
            return params
        }

        @JvmStatic
        fun logEventSessionStarted(selectedEvent: Event?) {
            instance.onLogEventSessionStarted(selectedEvent)
        }

        @JvmStatic
        fun logEventSessionEnded() {
            instance.onLogEventSessionEnded()
        }

        /**
         * Hands the view to onPageViewed inside work; a view equal to the buffered one is dropped
         * there.
         */
        @JvmStatic
        fun pageViewed(
            actionType: TrackedActionType,
            type: TrackedParameterType,
            tableName: String?,
            arguments: Bundle?,
            stringValues: TrackedParameterMap?
        ) {
            // Logged asynchronously
            work("AnalyticsPageViewed") {
                instance.onPageViewed(actionType, type, tableName, arguments, stringValues)
            }
        }

        /**
         * Logs only while a page is buffered, using that page's TYPE as ACTION_CONTEXT; after the
         * buffer is cleared, nothing is logged.
         */
        @JvmStatic
        fun logEventDrawerOpened() {
            instance.bufferedPageViewParameterMap?.let {
                val params = TrackedParameterMap()
                params[TrackedParameterType.ACTION_CONTEXT] = it.get(TrackedParameterType.TYPE)
                logAction(TrackedActionType.EVENT_EXTRAS_OPENED, params)
            }
        }

        /**
         * Logs a click on an embedded video; the ACTION value is the CLICKED action type itself.
         */
        fun logEmbeddedVideoMetrics(context: TrackedParameterContext, entityTableName: String?, entityOid: String?){
            val params = TrackedParameterMap()
            params[TrackedParameterType.TYPE] = TrackedParameterValue.VIDEO_TYPE_EMBEDDED
            params[TrackedParameterType.ACTION] = TrackedActionType.CLICKED
            params[TrackedParameterType.ACTION_CONTEXT] = context
            params[TrackedParameterType.ENTITY_TABLE_NAME] = entityTableName
            params[TrackedParameterType.ENTITY_RECORD_OID] = entityOid
            logAction(TrackedActionType.EVENT_VIDEO_ACTION,params)
        }

        /**
         * Only http and https URLs are logged; any other URL, including null, is dropped. The
         * record is tied to the activities table.
         */
        @JvmStatic
        fun logWebcastMetrics(context: TrackedParameterContext, url: String?, entityOid: String?){
            if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
                return
            }
            val params = TrackedParameterMap()
            params[TrackedParameterType.LIVE_URL] = url
            params[TrackedParameterType.ENTITY_TABLE_NAME] = "activities"
            params[TrackedParameterType.ENTITY_RECORD_OID] = entityOid
            params[TrackedParameterType.ACTION] = TrackedActionType.WEBCAST_OPENED
            params[TrackedParameterType.ACTION_CONTEXT] = context
            logAction(TrackedActionType.EVENT_VIRTUAL_ROOM_ACTION, params)
        }

        @JvmStatic
        fun logExternalWebPageMetrics(context: TrackedParameterContext, url: String?) {
            instance.onLogExternalWebPageMetrics(context, url)
        }

        /**
         * Prefers a non-empty appUrl without checking its scheme; otherwise it logs webUrl only
         * when that is http or https, and logs nothing when neither applies.
         */
        @JvmStatic
        fun logExternalLinkViewed(context: TrackedParameterContext, appUrl: String?, webUrl: String?){
            if (appUrl != null && appUrl.isNotEmpty()) {
                logExternalWebPageMetrics(context, appUrl)
            } else if (URLUtil.isHttpUrl(webUrl) || URLUtil.isHttpsUrl(webUrl)) {
                logExternalWebPageMetrics(context, webUrl)
            }
        }

        @JvmStatic
        fun logContactShare(
            metricAction: TrackedActionType?,
            fromContactOid: String?,
            toContactOid: String?
        ) {
            instance.onLogContactShare(metricAction, fromContactOid, toContactOid)
        }

        @JvmStatic
        fun logContactExport(context: TrackedParameterContext, exportCount: Int) {
            instance.onLogContactExport(context, exportCount)
        }

        /**
         * Uses the fixed ACTION_CONTEXT_MY_NOTES context; the overload below lets the caller
         * choose it.
         */
        @JvmStatic
        fun logNoteExport(exportCount: Int) {
            logDataExport(
                TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_NOTES,
                TrackedParameterContext.ACTION_CONTEXT_MY_NOTES,
                exportCount
            )
        }

        fun logNoteExport(context: TrackedParameterContext, exportCount: Int) {
            logDataExport(
                TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_NOTES,
                context,
                exportCount
            )
        }

        /**
         * Calendar exports always use the ACTION_CONTEXT_MY_SCHEDULE context.
         */
        @JvmStatic
        fun logCalendarExport(exportCount: Int) {
            logDataExport(
                TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_CALENDAR,
                TrackedParameterContext.ACTION_CONTEXT_MY_SCHEDULE,
                exportCount
            )
        }

        /**
         * Shared path for every export; the private instance method is reachable because the
         * companion sits inside the class.
         */
        private fun logDataExport(
            exportType: TrackedParameterValue?,
            context: TrackedParameterContext?,
            exportCount: Int
        ) {
            instance.onLogDataExport(exportType, context, exportCount)
        }

        /**
         * Logs the launch item's display name as ENTITY_TITLE; a null item logs nothing.
         */
        @JvmStatic
        fun logEventLaunchItemSelectedMetrics(launchItem :LaunchItem?){
            if(null == launchItem) {
                return
            }
            val trackedParameterMap = TrackedParameterMap()

            trackedParameterMap[TrackedParameterType.ENTITY_TITLE] = launchItem.displayName
            logAction(TrackedActionType.EVENT_ITEM_SELECTED,trackedParameterMap)
        }

        /**
         * Detail-page map: ACTION_CONTEXT_DETAIL plus the entity table and oid.
         */
        protected fun buildBaseTrackedParametersDetailPage(entityTableName: String?, entityRecordOid: String?): TrackedParameterMap {
            val params = buildBaseTrackedParameters(TrackedParameterContext.ACTION_CONTEXT_DETAIL)
            params[TrackedParameterType.ENTITY_TABLE_NAME] = entityTableName
            params[TrackedParameterType.ENTITY_RECORD_OID] = entityRecordOid
            return params
        }

        @JvmStatic
        @JvmOverloads
        fun logDetailPageMetrics(metricName: TrackedActionType, entityTableName: String?, entityRecordOid: String?, customMetricValue: String? = null) {
            val params = buildBaseTrackedParametersDetailPage(entityTableName, entityRecordOid)
            val parameterType = when (metricName) {
                TrackedActionType.EVENT_RATING_TAPPED -> TrackedParameterType.RATING_VALUE
                else -> TrackedParameterType.ENTITY_VALUE
            }
            params[parameterType] = customMetricValue
            logAction(metricName, params)
        }

        /**
         * Adds ASSET_OID only when an attachment is given.
         */
        @JvmStatic
        fun logDetailPageAttachmentViewedMetrics(entityTableName: String?, entityRecordOid: String?, attachment: Asset?){
            val params = buildBaseTrackedParametersDetailPage(entityTableName, entityRecordOid)
            attachment?.run{ params[TrackedParameterType.ASSET_OID] = oid }
            logAction(TrackedActionType.EVENT_ATTACHMENT_VIEWED, params)
        }

        /**
         * WORD_COUNT comes from StringUtility.getWordCount on the note text; EVENT_NOTE_TAKEN also
         * adds one to NOTES_TAKEN_COUNT.
         */
        fun logNoteTakingMetrics(context: TrackedParameterContext, activityTableName: String?, activityOid: String?, noteText: String?)
        {
            val params = buildBaseTrackedParameters(context)
            params[TrackedParameterType.ENTITY_TABLE_NAME] = activityTableName
            params[TrackedParameterType.ENTITY_RECORD_OID] = activityOid
            params[TrackedParameterType.WORD_COUNT] = StringUtility.getWordCount(noteText)
            logAction(TrackedActionType.EVENT_NOTE_TAKEN, params)
        }

        /**
         * The table name is converted with baseTableNameFor before logging; a null name stays
         * null.
         */
        fun logBookmarkMetrics(metricName: TrackedActionType?, context: TrackedParameterContext, entityTableName: String?, entityRecordOid: String?) {
            val baseTableName = entityTableName?.run { EntityMetadata.baseTableNameFor(this) }
            instance.onLogBookmarkMetrics(metricName, context, baseTableName, entityRecordOid)
        }

        /**
         * Logs under the caller's action type; appendDEGContext may add an ACTION_CONTEXT.
         */
        @JvmStatic
        fun logBannerTap(actionType: TrackedActionType?, bannerOid: String?) {
            TrackedParameterMap().run {
                this[TrackedParameterType.BANNER_OID] = bannerOid
                appendDEGContext(this)
                logAction(actionType, this)
            }
        }

        /**
         * EVENT_REMINDER_SET also adds one to REMINDER_COUNT in track.
         */
        @JvmStatic
        fun logEventReminderSet(
            metricContext: TrackedParameterContext?,
            action: TrackedParameterValue?,
            reminderTimeOffset: String?,
            entityTablename: String,
            entityOid: String
        ) {
            TrackedParameterMap().run {
                this[TrackedParameterType.ACTION_CONTEXT] = metricContext
                this[TrackedParameterType.ACTION] = action
                this[TrackedParameterType.REMINDER_TIME_OFFSET] = reminderTimeOffset
                this[TrackedParameterType.ENTITY_RECORD_OID] = entityOid
                this[TrackedParameterType.ENTITY_TABLE_NAME] = entityTablename

                logAction(TrackedActionType.EVENT_REMINDER_SET, this)
            }

        }

        /**
         * PUSH_NOTIFICATION_URL is added only for a non-empty URL. The given oid and short name
         * are put before logAction, so onLogAction keeps them instead of the opened event's.
         */
        @JvmStatic
        fun logPushEvent(nxUrl: String?, eventOid: String, eventShortName: String) {
            val hasUrl = !nxUrl.isNullOrEmpty()
            val params = TrackedParameterMap()
            params[TrackedParameterType.PUSH_NOTIFICATION_HAS_URL] = if (hasUrl) TrackedParameterValue.TRUE else TrackedParameterValue.FALSE
            if (hasUrl) {
                params[TrackedParameterType.PUSH_NOTIFICATION_URL] = nxUrl
            }
            params[TrackedParameterType.EVENT_OID] = eventOid
            params[TrackedParameterType.EVENT_SHORTNAME] = eventShortName
            logAction(TrackedActionType.EVENT_PUSH_NOTIFICATION_VIEWED, params)
        }

        /**
         * Records navigation to a location, with the map type, location oid and name as given.
         */
        @JvmStatic
        fun logEventLocationNavigated(
            mapType: String?,
            locationOid: String?,
            locationName: String?
        ) {
            val params = TrackedParameterMap()
            params[TrackedParameterType.MAP_TYPE] = mapType
            params[TrackedParameterType.LOCATION_OID] = locationOid
            params[TrackedParameterType.LOCATION_NAME] = locationName
            logAction(TrackedActionType.EVENT_LOCATION_NAVIGATED, params)
        }

        /**
         * Passes no invitee, so the resulting action can only be canceled or created.
         */
        @JvmStatic
        fun logAppointment(scheduleItem: ScheduleItem?, actionMetricContext: TrackedParameterContext) {
            logAppointment(scheduleItem, null, actionMetricContext)
        }

        /**
         * Looks up the invitee's schedule item and logs from the callback; a null invitee logs
         * nothing.
         */
        @JvmStatic
        fun logAppointment(invitee: ScheduleItemInvitee?, actionMetricContext: TrackedParameterContext) {
            if(null == invitee) {
                return
            }
            invitee.getAssociatedScheduleItem { scheduleItem ->
                logAppointment(scheduleItem, invitee, actionMetricContext)
            }
        }

        /**
         * Classifies and logs once the invitee count arrives. The type is personal for 0 or fewer
         * invitees and appointment otherwise. A deleted item is canceled. With invitees and an
         * invitee, ACCEPTED and DECLINED map to their actions and any other state logs nothing.
         * Every remaining case is created. Example: 2 invitees and a DECLINED invitee give
         * APPOINTMENT with DECLINED.
         */
        private fun logAppointment(scheduleItem: ScheduleItem?, invitee: ScheduleItemInvitee?, actionMetricContext: TrackedParameterContext) {
            if(null == scheduleItem) {
                return
            }
            scheduleItem.getInviteeCount { inviteeCount ->
                val type = if(inviteeCount <= 0)
                    TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_PERSONAL
                else
                    TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_APPOINTMENT

                // The enum's name is compared with the item's status string by equality.
                val action = when(ScheduleItem.Status.deleted.name) {
                    scheduleItem.status ->
                        TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED
                    else -> when {
                        inviteeCount > 0 && invitee != null -> when (invitee.state) {
                            ScheduleItemInvitee.State.ACCEPTED -> TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_ACCEPTED
                            ScheduleItemInvitee.State.DECLINED -> TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_DECLINED
                            else -> null
                        }
                        else ->
                            TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED
                    }
                }
                action?.run { logEventScheduleItem(actionMetricContext, type, this, inviteeCount, scheduleItem) }
            }
        }

        /**
         * The entity table and oid are added only for the ENTITY type, compared by identity, with
         * a non-empty table name; logAppointment passes only PERSONAL or APPOINTMENT, so it never
         * takes that branch.
         */
        @JvmStatic
        fun logEventScheduleItem(
            context: TrackedParameterContext,
            type: TrackedParameterValue,
            action: TrackedParameterValue,
            numOfInvitees: Int,
            scheduleItem: ScheduleItem
        ) {
            val params = TrackedParameterMap()
            params[TrackedParameterType.ACTION_CONTEXT] = context
            params[TrackedParameterType.TYPE] = type
            params[TrackedParameterType.ACTION] = action
            params[TrackedParameterType.INVITEES] = numOfInvitees
            if (type === TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY && !scheduleItem.entityTableName.isNullOrEmpty()) {
                params[TrackedParameterType.ENTITY_TABLE_NAME] = scheduleItem.entityTableName
                params[TrackedParameterType.ENTITY_RECORD_OID] = scheduleItem.entityRecordOid
            }
            logAction(TrackedActionType.EVENT_SCHEDULE_ITEM, params)
        }

        /**
         * Logs an enrollment as an ENTITY schedule item with 0 invitees: the operation register
         * maps to CREATED and any other operation to CANCELED.
         */
        @JvmStatic
        fun logSessionEnrollmentAction(context: TrackedParameterContext, operation: String, sessionModifier: String?, sessionOid: String){
            val params = TrackedParameterMap()
            params[TrackedParameterType.TYPE] = TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY
            params[TrackedParameterType.ACTION_CONTEXT] = context
            params[TrackedParameterType.ACTION] = if("register" == operation) TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED else TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED
            params[TrackedParameterType.MODIFIER] = sessionModifier
            params[TrackedParameterType.INVITEES] = 0
            params[TrackedParameterType.ENTITY_RECORD_OID] = sessionOid
            params[TrackedParameterType.ENTITY_TABLE_NAME] = "activities"

            logAction(TrackedActionType.EVENT_SCHEDULE_ITEM,params)
        }

        /**
         * A null reason is sent as UnknownError, and the operation string is sent as ACTION.
         */
        @JvmStatic
        fun logSessionEnrollmentRequestError(errorReason: String?, operation: String, sessionCapacityType: String, sessionOid: String) {
            val params = TrackedParameterMap()
            params[TrackedParameterType.ACTION] = operation
            params[TrackedParameterType.CAPACITY] = sessionCapacityType
            params[TrackedParameterType.REASON] = errorReason?: "UnknownError"
            params[TrackedParameterType.ENTITY_RECORD_OID] = sessionOid
            params[TrackedParameterType.ENTITY_TABLE_NAME] = "activities"

            logAction(TrackedActionType.SESSION_RESERVATION_ERROR, params)
        }

        /**
         * Sends all four values as given, under EVENT_DIALOG_ACTION.
         */
        fun logDialogAction(type: String, action: String, table: String, alertValue: String) {
            TrackedParameterMap().run {
                this[TrackedParameterType.ACTION] = action
                this[TrackedParameterType.ENTITY_TABLE_NAME] = table
                this[TrackedParameterType.TYPE] = type
                this[TrackedParameterType.VALUE] = alertValue
                logAction(TrackedActionType.EVENT_DIALOG_ACTION, this)
            }
        }

        /**
         * APPLIED_FILTERS lists only the filters in use. Example: bookmarked, 2 speakers, 0 tracks
         * and 1 tag give BOOKMARKED, SPEAKER, TAG in that order.
         */
        @JvmStatic
        fun logEventFilterApplied(entityTableName: String?, bookmarked: Boolean, speakerCount: Int, trackCount: Int, tagCount: Int) {
            val json = JSONArray().apply {
                if (bookmarked) put(TrackedParameterValue.EVENT_FILTER_APPLIED_BOOKMARKED)
                if (speakerCount > 0) put(TrackedParameterValue.EVENT_FILTER_APPLIED_SPEAKER)
                if (trackCount > 0) put(TrackedParameterValue.EVENT_FILTER_APPLIED_TRACK)
                if (tagCount > 0) put(TrackedParameterValue.EVENT_FILTER_APPLIED_TAG)
            }
            TrackedParameterMap().run {
                this[TrackedParameterType.ENTITY_TABLE_NAME] = entityTableName
                this[TrackedParameterType.BOOKMARKED] = bookmarked
                this[TrackedParameterType.SPEAKER_COUNT] = speakerCount
                this[TrackedParameterType.TRACK_COUNT] = trackCount
                this[TrackedParameterType.TAG_COUNT] = tagCount
                this[TrackedParameterType.APPLIED_FILTERS] = json
                logAction(TrackedActionType.EVENT_FILTER_APPLIED, this)
            }
        }

        @JvmStatic
        fun logEventPhotoViewed(entityTableName: String?, entityOid: String?, assetOid: String?) {
            TrackedParameterMap().run {
                this[TrackedParameterType.ENTITY_TABLE_NAME] = entityTableName
                this[TrackedParameterType.ENTITY_RECORD_OID] = entityOid
                this[TrackedParameterType.ASSET_OID] = assetOid
                logAction(TrackedActionType.EVENT_PHOTO_VIEWED, this)
            }
        }

        /**
         * Sends both counts as given, under EVENT_MESSAGE_END.
         */
        @JvmStatic
        fun logEventMessageSent(messageSentCount: Int, recipientsCount: Int) {
            TrackedParameterMap().run {
                this[TrackedParameterType.MESSAGES_SENT] = messageSentCount
                this[TrackedParameterType.RECIPIENT_COUNT] = recipientsCount
                logAction(TrackedActionType.EVENT_MESSAGE_END, this)
            }
        }

        /**
         * Adds the DEG context to the caller's own map, which is then logged, so the caller's map
         * is changed in place.
         */
        fun logLiveQAAction(params: TrackedParameterMap) {
            appendDEGContext(params)
            logAction(TrackedActionType.LIVE_QA_ACTION, params)
        }

        /**
         * Logs a survey opening tied to the event passed in rather than to the open session;
         * onLogAction keeps that event's raw time zone.
         */
        @JvmStatic
        fun logEventSurveyAction(activeEvent: Event?, survey: Survey, entityOid: String?, entityTableName: String?) {
            val params = buildBaseTrackedEventParameters(activeEvent)
            params[TrackedParameterType.TYPE] = survey.surveyType
            params[TrackedParameterType.ACTION] = TrackedParameterValue.EVENT_SURVEY_ACTION_OPEN
            params[TrackedParameterType.CORE_SURVEY_ID] = survey.cventSurveyId
            params[TrackedParameterType.SURVEY_OID] = survey.oid
            params[TrackedParameterType.ENTITY_RECORD_OID] = entityOid
            params[TrackedParameterType.ENTITY_TABLE_NAME] = entityTableName
            appendDEGContext(params)
            logAction(TrackedActionType.EVENT_SURVEY_ACTION, params)
        }

        @JvmStatic
        fun logEventTagTappedAction(metricContext: TrackedParameterContext, tagText: String, entityTableName: String, entityRecordOid: String) {
            TrackedParameterMap().run {
                this[TrackedParameterType.ACTION_CONTEXT] = metricContext
                this[TrackedParameterType.TAG_NAME] = tagText
                this[TrackedParameterType.ENTITY_TABLE_NAME] = entityTableName
                this[TrackedParameterType.ENTITY_RECORD_OID] = entityRecordOid
                logAction(TrackedActionType.EVENT_TAG_TAPPED, this)
            }
        }

        /**
         * Logs an alert action with its entity table and oid.
         */
        @JvmStatic
        fun logEventAlertAction(alertType: TrackedParameterValue, action: TrackedParameterValue, oid: String, table: String) {
            TrackedParameterMap().run {
                this[TrackedParameterType.ALERT_TYPE] = alertType
                this[TrackedParameterType.ACTION] = action
                this[TrackedParameterType.ENTITY_RECORD_OID] = oid
                this[TrackedParameterType.ENTITY_TABLE_NAME] = table
                logAction(TrackedActionType.EVENT_ALERT_ACTION, this)
            }
        }

        /**
         * One-shot: when isActionFromDEG is set, the first map passed here gets
         * ACTION_CONTEXT_NAX_EVENT_GUIDE, replacing any context, and the flag is cleared so later
         * actions are unaffected.
         */
        fun appendDEGContext(params: TrackedParameterMap) {
            if (!isActionFromDEG) {
                return
            }
            isActionFromDEG = false
            params[TrackedParameterType.ACTION_CONTEXT] = TrackedParameterContext.ACTION_CONTEXT_NAX_EVENT_GUIDE
        }

        /**
         * Starts the app session on the singleton; see onStartAnalytics.
         */
        @JvmStatic
        fun startAnalytics() {
            instance.onStartAnalytics()
        }

        /**
         * Closes the app session; the next logged action starts a new one.
         */
        @JvmStatic
        fun stopAnalytics() {
            instance.onStopAnalytics()
        }

        /**
         * Set before an action from outside, then read and cleared by appendDEGContext.
         */
        @set:JvmStatic
        var isActionFromDEG = false

        /**
         * Built on first read under the companion's lock: a Mixpanel instance for the environment
         * token, wrapped in MixpanelSharedTracker, with the app's super properties registered
         * once. The setter is private, so only this getter assigns the field.
         */
        var sharedTracker: SharedTracker? = null
            @Synchronized
            get() {
                if (null == field) {
                    val appToken = tokenForCurrentEnvironment()
                    val mixpanel = MixpanelAPI
                        .getInstance(applicationContext, appToken)
                    field = MixpanelSharedTracker(mixpanel).also {
                        registerSuperProperties(it)
                    }
                }
                return field
            }
            private set

        protected fun tokenForCurrentEnvironment(): String =
            applicationContext.getString(R.string.metrics_token)

        /**
         * Registers the app oid, display name, smallest screen width and language as super
         * properties. A JSONException sets errorOnStartup, and because the exception stops the
         * block early, none of them is registered.
         */
        @JvmStatic
        protected fun registerSuperProperties(sharedTracker: SharedTracker) {
            val appOid = applicationContext.getString(R.string.cc_application_oid)
            val appShortName = applicationContext.getString(R.string.app_display_name)
            try {
                val resources = applicationContext.resources
                val config = resources.configuration
                val trackingProps = JSONObject()
                trackingProps.put("app_oid", appOid)
                trackingProps.put("app_short_name", appShortName)
                trackingProps.put("Smallest Screen Width DP", config.smallestScreenWidthDp)
                trackingProps.put("Language", getLanguageProperty())
                sharedTracker.registerSuperProperties(trackingProps)
            } catch (e: JSONException) {
                errorOnStartup = true
                val errorMessage = String.format(
                    "Error registering super properties. appOid = %s, appShortName = %s. Error message = %s",
                    appOid, appShortName, e.localizedMessage
                )
                CCLogger.error(
                    TAG,
                    "registerSuperProperties",
                    errorMessage,
                    e
                )
            }
        }

        /**
         * Lowercased language-country tag from the default locale. Example: language en with
         * country US gives en-us, fr with no country gives fr, and an empty language gives
         * unknown.
         */
        fun getLanguageProperty(): String =
            Locale.getDefault().language?.takeIf { it.isNotEmpty() }?.let { language ->
            (Locale.getDefault().country?.takeIf { it.isNotEmpty() }?.let { country ->
                "$language-$country"
            } ?: language).lowercase(Locale.US)
        } ?: "unknown"

        /**
         * Reads the orientation from a configuration change and updates the super property.
         */
        @JvmStatic
        fun updateOrientation(config: Configuration) {
            instance.onUpdateOrientation(config.orientation)
        }

        /**
         * Adds a banner id to the current page's list; ids past the first 20 are ignored.
         */
        @JvmStatic
        fun logBannerOid(bannerOid: String) {
            instance.addBannerOid(bannerOid)
        }

        fun incrementTotalUnreadNotifications() {
            instance.onIncrementTotalUnreadNotifications()
        }

        @JvmStatic
        fun incrementTappedUnreadNotifications() {
            instance.onIncrementTappedUnreadNotifications()
        }

        /**
         * These sync counters feed the open event session's EVENT_SESSION_ENDED and are cleared
         * after it.
         */
        @JvmStatic
        fun incrementBigSyncCount() {
            instance.bigSyncCount++
        }

        @JvmStatic
        fun incrementDownSyncCount() {
            instance.downSyncCount++
        }

        fun incrementDownSyncFailureCount() {
            instance.downSyncFailureCount++
        }

        fun logSyncRowChanges(rowChangeCount: Int) {
            instance.downSyncRowChangesCount += rowChangeCount
        }

        /**
         * Each duration adds to SYNC_TOTAL_TIME and may become SYNC_MIN_TIME or SYNC_MAX_TIME when
         * the session ends.
         */
        fun logDownSyncDuration(downSyncDuration: Long) {
            instance.downSyncDurations.add(downSyncDuration)
        }

        /**
         * Consumed by the next onPageViewed that is not a repeat.
         */
        @JvmStatic
        fun setNextPageViewFromMenu(nextPageViewFromMenu: Boolean) {
            instance.nextPageViewFromMenu.set(nextPageViewFromMenu)
        }

        /**
         * Returns the flag object itself, so callers share it and can change its value.
         */
        @JvmStatic
        fun isNextPageViewFromMenu(): AtomicBoolean {
            return instance.nextPageViewFromMenu
        }
    }

    /**
     * Synchronized on the instance, as logBufferedPageViewed is; the 21st and later ids for one
     * page are dropped.
     */
    @Synchronized
    protected fun addBannerOid(bannerOid: String) {
        bannersForCurrentPage.also {
            if (it.size < 20) {
                it += bannerOid
            }
        }
    }

    /**
     * Counted into TOTAL_UNREAD_NOTIFICATIONS of the open event session.
     */
    protected fun onIncrementTotalUnreadNotifications() {
        totalUnreadNotifications++
    }

    /**
     * Counted into TAPPED_UNREAD_NOTIFICATIONS of the open event session.
     */
    fun onIncrementTappedUnreadNotifications() {
        tappedUnreadNotifications++
    }

}
