/*
 * Manages bookmarks for list rows and single items, keeping local storage, the server and the UI
 * in step. Row buttons must first get a BookmarkMetadata tag from initButton; loadBookmark then
 * fills in the row's oid, sets the selected state and attaches a BookmarkListener. A click toggles
 * the stored bookmark, logs a metric, flips the row's cached "favoriteOid" value and refreshes the
 * adapter. The companion methods send bookmark creates and deletes to the server, and the
 * single-item methods notify observers of the selected event's activity-tracks list. All listeners
 * of one helper share its cached accessHandler.
 */
package com.pelnenix.bearing.client.eventguide.bookmark

import android.view.View
import android.widget.ImageButton

import androidx.annotation.WorkerThread
import androidx.fragment.app.FragmentActivity

import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Bookmark
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.sync.DeletedItem
import com.pelnenix.bearing.client.navigation.access.AccessHandler
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class BookmarkHelper(val context: FragmentActivity? = null,
                     val tableName: String? = null,
                     val buttonResource: Int = 0) {

    companion object {
        @JvmStatic
        fun logMetric(created: Boolean,
                             context: TrackedParameterContext,
                             entityTableName: String?,
                             entityOid: String?): TrackedActionType? {
            // An action is produced and logged only on creation; removal returns null and logs
            // nothing.
            val trackedAction: TrackedActionType? = if (created) TrackedActionType.EVENT_BOOKMARK_CREATED else null
            trackedAction?.let {
                AnalyticsEngine.logBookmarkMetrics(trackedAction, context, entityTableName, entityOid)
            }
            return trackedAction
        }


        @JvmStatic
        fun toggleBookmark(bookmark: Bookmark, isBookmark: Boolean) {
            if (isBookmark) {
                sendPost(bookmark)
            } else {
                sendDelete(bookmark)
            }
        }

        @JvmStatic
        fun sendDelete(bookmark: Bookmark) {
            // The deletion record is saved from the bookmark before the bookmark itself is
            // deleted, then list observers are notified, and the server request goes last.
            work("Deleting bookmark: $bookmark") {
                DeletedItem.from(bookmark).save()
                bookmark.delete()
                // A throwaway helper with default arguments is enough here, because
                // notifyActivityTrackChanged uses none of the constructor values.
                BookmarkHelper().notifyActivityTrackChanged()

                // The bookmark's oid is appended as the last path segment of the bookmark URL.
                val url = CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL).apply {
                    appendPath(bookmark.oid)
                }.toString()

                CompassHttpClient.getInstance()
                        .delete(url, null, null)
                        .apply {
                            // The request is made retryable under the currently selected event's
                            // oid.
                            retryable(Event.getSelectedEventOid())
                            dispatch(null)
                        }
            }
        }

        @JvmStatic
        fun sendPost(bookmark: Bookmark) {
            CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL).toString().let { url ->
                CompassHttpClient.getInstance().post(url, bookmark.syncable, null).apply {
                    retryable(Event.getSelectedEventOid())
                    dispatch(null)
                }
            }
        }
    }

    var accessHandler: AccessHandler? = null

    fun isBookmark(item: JSONObject?): Boolean {
        // A key that is missing or holds JSON null both count as not bookmarked.
        return item != null && !item.isNull("favoriteOid")
    }

    fun toggleBookmark(oid: String?): Boolean {
        // A null or empty oid returns false without touching storage, so the caller's button ends
        // up unselected.
        val nonEmptyOid = if (oid.isNullOrEmpty()) null else oid
        nonEmptyOid?.let {
            return Bookmark.toggleBookmark(tableName, oid)
        }
        return false
    }

    fun initButton(bookmark: ImageButton) {
        bookmark.tag = BookmarkMetadata()
    }

    fun loadBookmark(bookmarkButton: ImageButton?, item: JSONObject?, adapter: ADataSourceAdapter): Boolean {
        // The row must have a "favoriteOid" key, even if it holds null, for the button to be
        // bound.
        return if (bookmarkButton != null && item != null && item.has("favoriteOid")) {
            // If initButton was never called on this button, the tag is null and false is
            // returned. A tag of any other type makes the cast throw.
            val metadata = bookmarkButton.tag as BookmarkMetadata? ?: return false
            metadata.oid = item.optString("oid")
            bookmarkButton.isSelected = isBookmark(item)
            bookmarkButton.setOnClickListener(BookmarkListener(adapter, item))
            true
        } else {
            false
        }
    }

    @WorkerThread
    fun bookmarkSingle(tableName: String, oid: String): Boolean {
        // Observers of the event's activity-tracks list are notified once the change is written,
        // so they reload it.
        return Bookmark.createBookmarkAndSync(tableName, oid).also { notifyActivityTrackChanged() }
    }

    @WorkerThread
    fun unBookmarkSingle(tableName: String, oid: String): Boolean {
        // sendDelete notifies the list's observers once the bookmark is deleted here
        return Bookmark.deleteBookmarkAndSync(tableName, oid)
    }

    private fun notifyActivityTrackChanged() {
        // Without a selected event there is no list URI to build, so nothing is notified.
        val event = Event.getSelectedEvent() ?: return
        val appContext = ApplicationDelegate.getContext()
        appContext.contentResolver.notifyChange(
                EventContentProvider.buildListUri(event, "activity-tracks").build(), null)
    }

    fun toggleBookmarkSingleAsync(tableName: String, oid: String, intentToBookmark: Boolean) {
        // Each call creates a new scope on the IO dispatcher that nothing cancels. The Boolean
        // result of the bookmark call is dropped.
        CoroutineScope(Dispatchers.IO + Job() + CoroutineName("toggleBookmark")).launch {
            if (intentToBookmark) {
                bookmarkSingle(tableName, oid)
            } else {
                unBookmarkSingle(tableName, oid)
            }
        }
    }

    class BookmarkMetadata(var oid: String? = null)

    inner class BookmarkListener(private var adapter: ADataSourceAdapter,
                                 private val item: JSONObject) : View.OnClickListener {

        override fun onClick(view: View) {
            // The access handler is looked up lazily and cached on the outer helper, so later
            // clicks reuse it.
            if (accessHandler == null) {
                accessHandler = context?.supportFragmentManager?.findFragmentByTag("access_handler") as AccessHandler?
            }
            // This runs on every click, before the bookmark is toggled.
            accessHandler?.redirectToLoginPage(true, "loginToSyncBookmarks", null, null)

            handleBookmarkSelection(view)

            // Flip the cached bookmark state in the row data
            try {
                // A row holding JSON null gets true, and any other value, including true, gets
                // JSON null.
                val wasBookmark = item.opt("favoriteOid") == JSONObject.NULL
                val isBookmark: Any = if (wasBookmark) true else JSONObject.NULL
                item.remove("favoriteOid")
                item.put("favoriteOid", isBookmark)
            } catch (error: JSONException) {
            }

            // The adapter is refreshed so the flipped row value is re-read on the next bind.
            adapter.notifyDataSetChanged()
        }

        private fun handleBookmarkSelection(view: View) {
            val button = view as ImageButton
            val metadata = view.getTag() as BookmarkMetadata? ?: return

            // The oid comes from the tag that loadBookmark filled in for this row.
            val created = toggleBookmark(metadata.oid)
            logMetric(created, TrackedParameterContext.ACTION_CONTEXT_LIST, tableName, metadata.oid)
            // The selected state follows the result of the toggle, so a rejected empty oid shows
            // the button unselected.
            button.isSelected = created
        }
    }
}
