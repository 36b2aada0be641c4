/*
 * Downloads server changes into the local event database and tells observers what changed. sync
 * resets per-run state, and syncWithStreamingAPI then asks DownSyncHelper for row counts. When a
 * database download URL is present, it fetches a download request for the selected event and
 * passes it on as a big-sync message. Otherwise it merges one HTTP flow per table for new or
 * updated rows and another for deletions, and writes each response to storage. Per-table progress
 * builds up in tables. finishedExecuting reads it to notify content observers, persist the basis
 * date, record analytics and send the done message; a non-null job blocks overlapping runs.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync

import android.content.Intent
import android.os.Messenger

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.annotation.DBContext
import com.pelnenix.bearing.client.debug.util.SyncLogger
import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ObjectJSONSerializer
import com.pelnenix.bearing.client.model.PersonDeserializer
import com.pelnenix.bearing.client.model.SessionDeserializer
import com.pelnenix.bearing.client.model.StreamingJsonDeserializer
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.Theme
import com.pelnenix.bearing.client.model.sync.DeletedItem
import com.pelnenix.bearing.client.model.sync.SyncRowCount
import com.pelnenix.bearing.client.model.sync.batchDeleteLocalItems
import com.pelnenix.bearing.client.util.db.DBTransaction
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.asFlow
import com.pelnenix.exception.DatabaseException
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers

import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flattenMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

import org.json.JSONArray
import org.json.JSONObject

/**
 * Launches each run into its own scope, whose SupervisorJob keeps one failed child job from
 * cancelling the scope for later runs.
 */
@FlowPreview
@ExperimentalCoroutinesApi
class DatabaseSync : ISyncTask, CoroutineScope {

    /**
     * The running sync's coroutine; while non-null, sync(replyTo) returns at once, and interrupt
     * and finishedExecuting reset it to null.
     */
    private var job: Job? = null

    private var helper: DownSyncHelper? = null

    /**
     * Taken from the helper's lastResponseDate before any request, and written as
     * LAST_DOWN_SYNC_UTC only when every table ends done.
     */
    var currentDownSyncBasisDate: Date? = null
        private set

    /**
     * Built on first use by changesAffectMultiLevelLists and reused after that.
     */
    private var mllTables: MutableList<String>? = null

    private var syncStartTime: Long = 0

    /**
     * Assigned before the running-job check, so a call that returns early still replaces the
     * target of later done or big-sync messages.
     */
    var replyTo: Messenger? = null

    /**
     * Written from response handlers inside concurrently merged flows while finishedExecuting may
     * iterate it, hence the concurrent map.
     */
    val tables: MutableMap<String, TableSyncStatus> = ConcurrentHashMap()

    /**
     * Reset on each sync, set from the helper's total and reported to analytics as row changes.
     */
    private var totalSyncRowCount: Int = 0

    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default + CoroutineName("DatabaseSync")

    /**
     * Per-table record of what the server reported and what this run has finished; one instance
     * per table name.
     */
    class TableSyncStatus(val needsUpdate: Boolean, val needsDelete: Boolean) {
        @get:JvmName("didError")
        var didError: Boolean = false
        var hasSyncedUpdates: Boolean = false
        var hasSyncedDeletes: Boolean = false

        // && binds tighter than ||, so this reads didError || (deletes covered && updates
        // covered). Example: needsUpdate=true, needsDelete=false, hasSyncedUpdates=true gives
        // done, and any table with didError also counts as done here.
        val isDone: Boolean
            get() = (didError
                    || (!needsDelete || hasSyncedDeletes)
                    && (!needsUpdate || hasSyncedUpdates))

        // True whenever the server reported any change, whether or not it was applied.
        @get:JvmName("hasChanged")
        val hasChanged: Boolean
            get() = needsDelete || needsUpdate
    }

    /**
     * Runs without a Messenger, so done messages get a null replyTo.
     */
    override fun sync() {
        sync(null)
    }

    override fun sync(replyTo: Messenger?) {
        CCLogger.verbose(TAG, "sync", "----- Sync Fetch Start -----")

        this.replyTo = replyTo

        // Do not allow to start another sync task if one is started already
        if (job != null)
            return

        // Clearing counters and statuses here, before starting, keeps finishedExecuting from
        // mixing in results from an earlier run.
        totalSyncRowCount = 0
        tables.clear()
        syncStartTime = System.currentTimeMillis()
        SyncLogger.getSyncLogger()?.logStartTime(syncStartTime)
        syncWithStreamingAPI()
    }

    /**
     * Cancels without calling finishedExecuting; setting job to null lets the next sync start at
     * once.
     */
    override fun interrupt() {
        this.job?.cancel("interrupted DatabaseSync")
        this.job = null
    }

    /**
     * A fresh helper is made on each run, so its URL, dates and counts come from this call's
     * reset.
     */
    fun syncWithStreamingAPI() {
        this.helper = DownSyncHelper()

        try {
            // On a SyncException the run ends with status 1 while tables is still empty.
            this.helper?.resetDownSyncRowCounts()
        } catch (e: SyncException) {
            logSyncFailure(e)
            return
        }

        val databaseDownloadUrl = this.helper?.databaseDownloadUrl
        currentDownSyncBasisDate = this.helper?.lastResponseDate
        // Only a non-null, non-empty URL chooses the big-sync path; blank or missing falls through
        // to table-by-table sync.
        val isBigSync = !(databaseDownloadUrl == null || databaseDownloadUrl.isEmpty())

        if (isBigSync) {
            job = launch(Dispatchers.IO) {
                val eventOid = Event.getSelectedEventOid()
                if (eventOid != null) {
                    EventDetails.fetchDownloadRequest(eventOid)
                        ?.onCompletion { cause ->
                            if (cause == null) {
                                // Status 2 is counted as a big sync in analytics, not as a down
                                // sync.
                                finishedExecuting(2)
                            }
                        }
                        ?.catch { e ->
                            CCLogger.error(TAG, "syncWithStreamingAPI", "Error fetching event details for big sync", e as? Exception)
                            // Status 1 counts as a down-sync failure in analytics. `onCompletion`
                            // comes before `catch`, so it sees the error and status 2 is not reported.
                            finishedExecuting(1)
                        }
                        ?.collect { downloadRequest ->
                            SyncTaskHelper.sendBigSyncMessage(downloadRequest, this@DatabaseSync, replyTo)
                        }
                }
            }

            return
        }

        // The total comes from the helper's freshly reset counts.
        this.helper?.run {
            totalSyncRowCount = totalSyncRowCount()
        }

        if (totalSyncRowCount == 0) {
            // no rows to sync
            CCLogger.verbose(TAG, "sync", "No rows to sync.")
            // With tables empty, finishedExecuting finds every table done and so persists the
            // basis date.
            finishedExecuting(0)
            return
        }

        // Only SyncRowCount entries in this list produce requests; other SyncObject types are
        // skipped.
        val changes = this.helper?.syncRowCounts
        job = launch {
            // filterNotNull drops tables with nothing to fetch, and flattenMerge collects the
            // request flows concurrently. The empty collect() only drives the pipeline, because
            // the saving happens in each inner onEach.
            getChangesFlows(changes)
                .filterNotNull()
                .flattenMerge()
                .buffer(16)
                .onCompletion { cause ->
                    if (cause == null) {
                        // A null cause means every flow completed normally, so this is the success
                        // report with status 0.
                        finishedExecuting(0)
                    }
                }
                .catch { e ->
                    if (e is Exception) {
                        // logSyncFailure itself calls finishedExecuting(1); throwables that are
                        // not Exceptions are finished with status 1 directly.
                        logSyncFailure(e)
                    } else {
                        finishedExecuting(1)
                    }
                }
                .collect()
        }
    }

    /**
     * Cold flow: each table's status is stored before its request flows are emitted. Example:
     * new=2, updated=0, deleted=3 stores TableSyncStatus(true, true) and emits an update flow,
     * then a delete flow.
     */
    private fun getChangesFlows(rows: List<SyncObject>?): Flow<Flow<JSONObject>?> = flow {
        if (rows == null) return@flow

        for (row in rows) {
            if (row !is SyncRowCount) continue

            val hasUpdates = (row.newCount.toInt() + row.updatedCount.toInt() > 0)
            val hasDeletes = row.deletedCount.toInt() > 0
            val tableStatus = TableSyncStatus(hasUpdates, hasDeletes)

            tables[row.tableName] = tableStatus

            if (tableStatus.needsUpdate) {
                emit(requestNewAndUpdated(row))
            }

            if (tableStatus.needsDelete) {
                emit(requestDeletes(row))
            }
        }
    }

    /**
     * Returns null when there is nothing new or updated. flowOn(IO) moves the request upstream
     * onto IO, while onEach runs in the collector's context.
     */
    internal fun requestNewAndUpdated(row: SyncRowCount): Flow<JSONObject>? {
        if (row.updatedCount.toInt() + row.newCount.toInt() == 0) {
            return null
        }

        val url = row.changesUrl
        val futureRequest = CompassHttpClient.getInstance().get(url, null, null)

        return futureRequest.asFlow()
                .flowOn(Dispatchers.IO)
                .onEach {
                    // If the body has no "array", the table is marked neither synced nor errored,
                    // so it is not done and the date stays unpersisted.
                    it.optJSONArray("array")?.let {
                        onNewAndUpdatedResponse(row, it.toString())
                    }
                }
    }

    /**
     * Same shape as requestNewAndUpdated, but it is skipped below one deletion and hands the
     * JSONArray over without turning it into a string.
     */
    internal fun requestDeletes(row: SyncRowCount): Flow<JSONObject>? {
        if (row.deletedCount.toInt() < 1) {
            return null
        }

        val url = row.deletionsUrl
        val futureRequest = CompassHttpClient.getInstance().get(url, null, null)
        return futureRequest.asFlow()
                .flowOn(Dispatchers.IO)
                .onEach {
                    it.optJSONArray("array")?.let {
                        onDeleteResponse(row, it)
                    }
                }
    }

    /**
     * Status 0 is success, 1 is failure and 2 is a finished big sync. It is called from inside the
     * job's own completion handlers, and the rest of this method still runs after the cancel
     * because nothing here suspends.
     */
    internal fun finishedExecuting(status: Int) {
        val endTime = System.currentTimeMillis()
        SyncLogger.getSyncLogger()?.logEndTime(endTime)

        job?.cancel()
        job = null

        var done = true
        val tablesChanged = ArrayList<String>()
        // Example: maps done and people errored gives done=false, with only maps added to
        // tablesChanged because errored tables are left out.
        for (tableName in tables.keys) {
            val tableStatus = tables[tableName]
            if (tableStatus?.didError == true || tableStatus?.isDone != true) {
                done = false
            }

            if (tableStatus?.didError != true && tableStatus?.hasChanged == true) {
                tablesChanged.add(tableName)
            }
        }

        if (tablesChanged.isNotEmpty()) {
            notifyContentResolver(tablesChanged)
        }

        // Leaving the date unchanged after a partial run means the next sync asks again from the
        // older basis.
        if (done) {
            // no more errors, persist the down sync date
            AbstractSyncHelper.persistSyncEventSetting(DownSyncHelper.LAST_DOWN_SYNC_UTC, currentDownSyncBasisDate)
        }

        val downSyncDuration = endTime - syncStartTime
        // Only non-big-sync runs log duration and row counts; status 1 adds a failure count on
        // top.
        if (status == 2) {
            AnalyticsEngine.incrementBigSyncCount()
        } else {
            AnalyticsEngine.incrementDownSyncCount()
            AnalyticsEngine.logDownSyncDuration(downSyncDuration)
            AnalyticsEngine.logSyncRowChanges(totalSyncRowCount)
            if (status == 1) {
                AnalyticsEngine.incrementDownSyncFailureCount()
            }
        }

        SyncTaskHelper.sendDoneMessage(this, replyTo)

        CCLogger.verbose(TAG, "sync", "----- Sync Finished (${downSyncDuration}) -----")
    }

    /**
     * Chooses the deserializer by table name: people and activities get their own, and any other
     * table gets the generic streaming one. Only SyncException and DatabaseException mark the
     * table errored; other exceptions propagate to the pipeline's catch and fail the whole run.
     */
    fun onNewAndUpdatedResponse(syncRowCount: SyncRowCount?, response: String?) {
        if (syncRowCount == null || response == null) {
            return
        }

        val deserializer = when (syncRowCount.tableName) {
            "people" -> PersonDeserializer()
            "activities" -> SessionDeserializer()
            else -> StreamingJsonDeserializer(syncRowCount.tableName)
        }

        try {
            deserializer.deserializeAndSaveObjects(response)
        } catch (e: SyncException) {
            SyncLogger.logError(TAG, "onNewAndUpdatedResponse", "Error saving response for table " + syncRowCount.tableName, e)
            tables[syncRowCount.tableName]?.didError = true
            return
        } catch (e: DatabaseException) {
            SyncLogger.logError(TAG, "onNewAndUpdatedResponse", "Error saving response for table " + syncRowCount.tableName, e)
            tables[syncRowCount.tableName]?.didError = true
            return
        }

        tables[syncRowCount.tableName]?.hasSyncedUpdates = true
    }

    /**
     * Elements that are not DeletedItem are dropped, and a null or empty result returns without
     * setting hasSyncedDeletes, so that table does not count as done.
     */
    private fun onDeleteResponse(syncRowCount: SyncRowCount, response: JSONArray) {
        // Parse the response and get the deleted items
        val responseObject: Any = ObjectJSONSerializer.deserializeJSONObject(response)
        val deletedItems = if (responseObject is List<*>) {
            responseObject.asSequence().mapNotNull { it as? DeletedItem }.toList()
        } else null

        if (deletedItems.isNullOrEmpty()) {
            return
        }

        val tableName = syncRowCount.tableName
        val saveSuccess = try {
            // The deletion runs inside an EVENT-context transaction; the runWithDb result becomes
            // saveSuccess.
            StorageManager.getInstance().databaseQueryHelper.executeInTransaction(DBContext.DBContextType.EVENT, object : DBTransaction() {
                override fun runWithDb(db: SQLiteDatabaseHolder): Boolean {
                    deletedItems.batchDeleteLocalItems(tableName)
                    return true
                }
            })
        } catch (e: SyncException) {
            tables[syncRowCount.tableName]?.didError = true
            SyncLogger.logError(TAG, "onDeleteResponse", "Failed to delete rows for table = " + syncRowCount.tableName, e)
            return
        }

        // A false transaction result counts as an error rather than a partial success.
        if (saveSuccess) {
            tables[syncRowCount.tableName]?.hasSyncedDeletes = true
        } else {
            tables[syncRowCount.tableName]?.didError = true
        }
    }

    /**
     * Turns changed table names into notifications on matching entity or list URIs for the
     * selected event. Without a selected event nothing is sent, and RuntimeExceptions are logged
     * instead of being thrown.
     */
    private fun notifyContentResolver(tablesChanged: ArrayList<String>) {
        try {
            val event = Event.getSelectedEvent()
            if (event == null) {
                return
            }

            // The theme cache is refreshed before the resolver check, so it runs even when no
            // resolver is available.
            if (tablesChanged.contains("themes")) {
                Theme.refreshCachedThemeJson()
            }

            val resolver = ApplicationDelegate.getContext().contentResolver ?: return
            if (tablesChanged.contains("custom_list_items")) {
                val uri = EventContentProvider.buildEntityUri(event, "custom-lists").build()
                resolver.notifyChange(uri, null)
            }

            if (tablesChanged.contains("maps")) {
                val uri = EventContentProvider.buildEntityUri(event, "maps").build()
                resolver.notifyChange(uri, null)
            }

            if (tablesChanged.contains("locations")) {
                val uri = EventContentProvider.buildEntityUri(event, "locations").build()
                resolver.notifyChange(uri, null)
            }

            if (tablesChanged.contains("activities")) {
                val uri = EventContentProvider.buildEntityUri(event, "activities").build()
                resolver.notifyChange(uri, null)
            }

            if (tablesChanged.contains("launch_items")) {
                val uri = EventContentProvider.buildEntityUri(event, "launch-items").build()
                resolver.notifyChange(uri, null)
            }

            if (tablesChanged.contains("banners")) {
                val uri = EventContentProvider.buildEntityUri(event, "banners").build()
                resolver.notifyChange(uri, null)
            }

            if (tablesChanged.contains("contacts")) {
                val uri = EventContentProvider.buildEntityUri(event, "contacts").build()
                resolver.notifyChange(uri, null)
            }

            if (tablesChanged.contains("maps")) {
                val uri = EventContentProvider.buildEntityUri(event, "maps").build()
                resolver.notifyChange(uri, null)
            }

            // Survey changes go out as a local broadcast rather than a content URI.
            if (tablesChanged.contains("surveys")) {
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(Intent("com.pelnenix.eventSurveyUpdated"))
            }

            if (tablesChanged.contains("group_restrictions")) {
                val uri = EventContentProvider.buildEntityUri(event, "group-restrictions").build()
                resolver.notifyChange(uri, null)
            }

            if (tablesChanged.contains("translations")) {
                val uri = EventContentProvider.buildEntityUri(event, "translations").build()
                resolver.notifyChange(uri, null)
            }

            if (tablesChanged.contains("entity_policies")) {
                val uri = EventContentProvider.buildEntityUri(event, "entity-policies").build()
                resolver.notifyChange(uri, null)
            }

            if (tablesChanged.contains("entity_policy_memberships")) {
                val uri = EventContentProvider.buildEntityUri(event, "entity-policy-memberships").build()
                resolver.notifyChange(uri, null)
            }

            // Besides the multi-level-lists entity, the event-compass list is also notified for
            // these tables.
            if (changesAffectMultiLevelLists(tablesChanged)) {

                val mllUri = EventContentProvider.buildEntityUri(event, "multi-level-lists").build()
                resolver.notifyChange(mllUri, null)

                val eventCompassListUri = EventContentProvider.buildListUri(event, "event-compass").build()
                resolver.notifyChange(eventCompassListUri, null)
            }

            // Any of these tables changes the activity-tracks list, so one notification covers
            // them all.
            if (
                    tablesChanged.contains("activities") ||
                    tablesChanged.contains("tracks") ||
                    tablesChanged.contains("locations") ||
                    tablesChanged.contains("schedule_items") ||
                    tablesChanged.contains("group_restrictions") ||
                    tablesChanged.contains("assets")
                    ) {

                val activityTrackUri = EventContentProvider.buildListUri(event, "activity-tracks").build()
                resolver.notifyChange(activityTrackUri, null)
            }
        } catch (exception: RuntimeException) {
            CCLogger.error(TAG, "notifyContentResolver", "Catching an exception that would normally crash the app.", exception)
        }

    }

    /**
     * Returns true at the first changed table found in the fixed list; for example, [maps, themes]
     * matches on maps.
     */
    private fun changesAffectMultiLevelLists(tablesChanged: ArrayList<String>): Boolean {

        if (mllTables == null) {
            mllTables = ArrayList()
            mllTables!!.add("organizations")
            mllTables!!.add("activities")
            mllTables!!.add("people")
            mllTables!!.add("tags")
            mllTables!!.add("maps")
            mllTables!!.add("group_restrictions")
        }

        for (tableChanged in tablesChanged) {
            if (mllTables!!.contains(tableChanged)) {
                return true
            }
        }

        return false
    }

    /**
     * Finishes with status 1 first, then logs a general error only when the cause is not a
     * cancellation.
     */
    internal fun logSyncFailure(syncError: Exception) {
        SyncLogger.logError(TAG, "logSyncFailure", "----- Sync failed! ${syncError.javaClass.name}: ${syncError.message} -----", syncError)
        finishedExecuting(1)

        if (syncError !is CancellationException) {
            CCLogger.error(TAG, "logSyncFailure", "sync failed", syncError)
        }
    }

    companion object {
        /**
         * Exposed as a static Java field for use as the log tag.
         */
        @JvmField
        val TAG: String = DatabaseSync::class.java.simpleName
    }
}
