/*
 * Network calls run on the IO dispatcher, and their results are set on the LiveData fields from
 * the main thread. Failures are posted to error as string-resource ids. loadFeed saves every item
 * of the reply as a FeedItem and then shows all stored FeedItems newest first, so the list comes
 * from the local store, not only from the reply. Comments keep state across calls. openComments
 * resets the list and the paging links, and each later page is appended by following the next link
 * CommentListModel kept.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.volley.NoConnectionError
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.FlagResultCallback
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ShareResultCallback
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel
import com.pelnenix.bearing.client.eventguide.model.ShareComment
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.FeedItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler
import com.pelnenix.bearing.client.socialsharing.handlers.add
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.exception.CommentServerException
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The selected event's activity feed (GET shares), kept as [FeedItem]s; the comments of one item,
 * page by page through [CommentListModel]; posting, and flagging items and comments.
 */
class ActivityFeedViewModel : ViewModel() {
    val feedItems = MutableLiveData<List<FeedItem>>(emptyList())
    val comments = MutableLiveData<List<ShareComment>>(emptyList())
    val hasMoreComments = MutableLiveData(false)
    /** A string resource telling the user why something failed. */
    val error = MutableLiveData<Int?>()

    /**
     * Keeps the comment paging links between fetches; openComments resets it.
     */
    private val commentList = CommentListModel()
    /**
     * The item whose comments are open. It is null until openComments runs, and flag(comment) does
     * nothing while it is null.
     */
    private var commentValues: CommentValuesModel? = null

    fun loadFeed() {
        viewModelScope.launch {
            feedItems.value = withContext(Dispatchers.IO) {
                val result = CompassHttpClient.getInstance().get(sharesUrl().toString(), null, null).waitForResponse()
                val data = (result as? JsonHttpResult)?.json?.optJSONArray("data")
                // Posted because this runs on the IO dispatcher. The stored items are still read
                // and shown after a failure, so the last saved feed stays visible.
                if (data == null) error.postValue(R.string.activity_feed_load_failed)
                for (i in 0 until (data?.length() ?: 0)) {
                    FeedItem().apply { setFromJSON(data!!.getJSONObject(i)) }.save()
                }
                // Newest first by created_at.
                SyncObject.findByCriteria(FeedItem::class.java, null, null, "created_at DESC")
            }
        }
    }

    /** Shares [message] as a post; [callback] hears whether it was sent or refused. */
    fun post(message: String, callback: HttpClientResultCallback<Any>) {
        val item = CompassItem()
        item.put("share_type", SHARE_TYPE_POST)
        item.message = message
        // Sent once the device is online again (the request is retryable).
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) SocialSharingHandler.showOfflineToast(item)
        add(item, callback)
    }

    fun openComments(feedItem: FeedItem) {
        commentValues = CommentValuesModel(feedItem)
        // Cleared before the fetch so the comments of a previously opened item never show under
        // this one.
        comments.value = emptyList()
        commentList.setLinks(null)
        fetchComments(sharesUrl(feedItem).appendPath("comments").toString())
    }

    fun loadMoreComments() {
        // Does nothing when the model holds no next link.
        commentList.getNext()?.let { fetchComments(it) }
    }

    private fun fetchComments(url: String) {
        viewModelScope.launch {
            val page = withContext(Dispatchers.IO) {
                try {
                    // CommentListModel can report a hub error without throwing, so the error is
                    // checked after the call. The returned page is still appended.
                    commentList.fetchComments(url, commentValues).also {
                        if (commentList.hubError != null) error.postValue(R.string.activity_feed_comments_failed)
                    }
                } catch (e: CommentServerException) {
                    error.postValue(R.string.activity_feed_comments_failed)
                    // Both failures give an empty page, so the shown list stays as it was, and
                    // hasMoreComments is re-read from the model.
                    emptyList()
                } catch (e: NoConnectionError) {
                    error.postValue(R.string.activity_feed_offline)
                    emptyList()
                }
            }
            // Each page is added after the earlier ones; for example, 20 shown comments plus a
            // page of 10 gives 30.
            comments.value = comments.value.orEmpty() + page
            hasMoreComments.value = commentList.hasNext()
        }
    }

    /** Flags [feedItem], or takes the user's flag back; FlagResultCallback keeps the new flag. */
    fun flag(feedItem: FeedItem) {
        // The reply goes to FlagResultCallback by class; this model does not change feedItems
        // itself.
        CompassHttpClient.getInstance().post(sharesUrl(feedItem).appendPath("flag").toString(), null, JSONObject().put("oid", feedItem.oid))
            .dispatch(FlagResultCallback::class.java)
    }

    /** Flags [comment] of the open item, or takes the user's flag back. */
    fun flag(comment: ShareComment) {
        val feedItem = commentValues?.getFeedItem() ?: return
        // Posts the comment's JSON to shares/<item's object oid>/comments/<comment oid>/flag.
        CompassHttpClient.getInstance().post(sharesUrl(feedItem).appendPath("comments").appendPath(comment.oid).appendPath("flag").toString(), null, comment.toJSON())
            .dispatch(ShareResultCallback::class.java)
    }

    /**
     * With no item this is the bare shares URL. With an item, the oid from its object is appended
     * as the next path segment.
     */
    private fun sharesUrl(feedItem: FeedItem? = null) = CompassUriBuilder(CompassUriBuilder.UrlType.V3_SHARES_URL).apply {
        feedItem?.let { appendPath(it.`object`?.optString("oid")) }
    }

    companion object {
        /** The share type of a post of text. */
        const val SHARE_TYPE_POST = "POST"
    }
}
