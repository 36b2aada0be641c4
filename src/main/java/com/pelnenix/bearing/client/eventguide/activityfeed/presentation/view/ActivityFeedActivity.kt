/*
 * One activity serves two modes, chosen by whether the intent carries a FeedItem. In feed mode it
 * observes feedItems and offers the post box. In comments mode it observes one post's comments and
 * hasMoreComments. Both modes give the same RowAdapter Row objects that carry the JSON to show and
 * the actions for each button, so the adapter does not depend on the mode. The first load starts
 * only when there is no saved state, since the ViewModel keeps its lists through recreation. A
 * local broadcast receiver, registered in onCreate and unregistered in onDestroy, reloads the feed
 * after a post and swaps changed flags into the LiveData lists.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ActivityFeedViewModel
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ActivityFeedViewModelFactory
import com.pelnenix.bearing.client.eventguide.model.ShareComment
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.FeedItem
import com.pelnenix.bearing.client.socialsharing.callbacks.SocialPostCallback
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.bearing.net.httpclient.HttpHeaders
import com.pelnenix.bearing.widget.GuideActivity
import org.json.JSONObject

/**
 * The activity feed (nx://activityFeed): the event's posts, a box to post, and on each post its
 * comments and flag. Opened with [EXTRA_FEED_ITEM] it lists that post's comments instead, page by
 * page. Flag changes come back as the activity feed's flag broadcasts.
 */
class ActivityFeedActivity : GuideActivity() {
    /**
     * Obtained through ViewModelProvider, so the same instance, with its loaded lists, outlives a
     * configuration change.
     */
    private lateinit var viewModel: ActivityFeedViewModel
    private val adapter = RowAdapter()
    /**
     * Null in feed mode; otherwise the post whose comments are shown. It is set from the intent
     * before anything reads it.
     */
    private var feedItem: FeedItem? = null

    /**
     * Registered for the whole life of the activity, not only while it is visible, so flag changes
     * made in another instance reach these lists.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // Only feed mode reloads after a post; comments mode ignores it.
                SocialPostCallback.ACTION_POSTED -> if (feedItem == null) viewModel.loadFeed()
                // The item with the same oid is replaced by the broadcast's copy, and the observer
                // turns the new list into rows. All other items stay as they were.
                FEED_ITEM_FLAG_CHANGED -> intent.getParcelableExtra<FeedItem>("changedFeedItemFlag")?.let { changed ->
                    viewModel.feedItems.value = viewModel.feedItems.value.orEmpty().map { if (it.oid == changed.oid) changed else it }
                }
                // Works the same way for comments. In feed mode the comments list is empty, so
                // nothing changes.
                SHARE_COMMENT_FLAG_CHANGED -> intent.getParcelableExtra<ShareComment>("changedShareComment")?.let { changed ->
                    viewModel.comments.value = viewModel.comments.value.orEmpty().map { if (it.oid == changed.oid) changed else it }
                }
            }
        }
    }

    private val postCallback = object : HttpClientResultCallback<Any> {
        override fun didStartRequest() {
            // The text box is emptied as soon as the request starts.
            findViewById<EditText>(R.id.feed_post_message).text.clear()
        }

        override fun didFinishRequest(statusCode: Int, headers: HttpHeaders?, result: Any?) {
        }

        override fun didFinishWithError(error: HubError?) {
            Toast.makeText(this@ActivityFeedActivity, R.string.share_sign_in_required, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        // The layout is inflated into the container frame provided by GuideActivity rather than
        // set with setContentView.
        layoutInflater.inflate(R.layout.activity_feed, findViewById<FrameLayout>(R.id.container))
        viewModel = ViewModelProvider(this, ActivityFeedViewModelFactory())[ActivityFeedViewModel::class.java]
        // Read before the views are wired, because it decides the mode below.
        feedItem = intent.getParcelableExtra(EXTRA_FEED_ITEM)
        val list = findViewById<RecyclerView>(R.id.feed_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // Null ids are ignored.
        viewModel.error.observe(this) { it?.let { message -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show() } }

        val item = feedItem
        if (item == null) {
            setTitle(R.string.activity_feed_title)
            findViewById<Button>(R.id.feed_post_button).setOnClickListener {
                val message = findViewById<EditText>(R.id.feed_post_message).text.toString().trim()
                // The text is trimmed first, so blank or whitespace-only text is not posted.
                if (message.isNotEmpty()) viewModel.post(message, postCallback)
            }
            // Each change rebuilds every row. A FeedItem without an object is shown as an empty
            // JSON, with a blank author and text.
            viewModel.feedItems.observe(this) { items ->
                adapter.rows = items.map { feed ->
                    Row(feed.`object` ?: JSONObject(), feed.flag, { openComments(feed) }) { viewModel.flag(feed) }
                }
            }
            // On recreation the retained model already holds the feed, so it is not loaded again.
            if (savedInstanceState == null) viewModel.loadFeed()
        } else {
            setTitle(R.string.activity_feed_comments)
            findViewById<View>(R.id.feed_post_box).visibility = View.GONE
            val more = findViewById<Button>(R.id.feed_more_comments)
            more.setOnClickListener { viewModel.loadMoreComments() }
            viewModel.hasMoreComments.observe(this) { more.visibility = if (it) View.VISIBLE else View.GONE }
            viewModel.comments.observe(this) { comments ->
                adapter.rows = comments.map { comment -> Row(comment.toJSON(), comment.toJSON().optJSONObject("flag"), null) { viewModel.flag(comment) } }
            }
            // Skipped on recreation, because openComments would clear the comments already loaded
            // and fetch them again.
            if (savedInstanceState == null) viewModel.openComments(item)
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter().apply {
            addAction(SocialPostCallback.ACTION_POSTED)
            addAction(FEED_ITEM_FLAG_CHANGED)
            addAction(SHARE_COMMENT_FLAG_CHANGED)
        })
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    private fun openComments(feed: FeedItem) {
        // Starts another instance of this activity in comments mode, on top of the feed.
        startActivity(Intent(this, ActivityFeedActivity::class.java).putExtra(EXTRA_FEED_ITEM, feed))
    }

    /** A post or comment as shown: its JSON, the user's flag on it, and its buttons' actions. */
    private class Row(val json: JSONObject, val flag: JSONObject?, val onComments: (() -> Unit)?, val onFlag: () -> Unit)

    private class RowHolder(view: View) : RecyclerView.ViewHolder(view)

    private class RowAdapter : RecyclerView.Adapter<RowHolder>() {
        /**
         * Assigning the list redraws every row.
         */
        var rows: List<Row> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.activity_feed_item, parent, false))

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val row = rows[position]
            val view = holder.itemView
            view.findViewById<TextView>(R.id.feed_item_author).text = row.json.optString("author_name")
            view.findViewById<TextView>(R.id.feed_item_text).text = row.json.optString("message")
            view.findViewById<Button>(R.id.feed_item_comments).apply {
                // Set on every bind, because holders are reused between rows with and without a
                // comments action.
                visibility = if (row.onComments == null) View.GONE else View.VISIBLE
                setOnClickListener { row.onComments?.invoke() }
            }
            view.findViewById<Button>(R.id.feed_item_flag).apply {
                // The button shows unflag only when the flag's includes_you is true. A missing
                // flag shows flag.
                setText(if (row.flag?.optBoolean("includes_you") == true) R.string.activity_feed_unflag else R.string.activity_feed_flag)
                setOnClickListener { row.onFlag() }
            }
        }

        override fun getItemCount() = rows.size
    }

    companion object {
        const val EXTRA_FEED_ITEM = "feedItem"
        private const val FEED_ITEM_FLAG_CHANGED = "com.pelnenix.activityfeed.feedItemFlagChanged"
        private const val SHARE_COMMENT_FLAG_CHANGED = "com.pelnenix.activityfeed.shareCommentFlagChanged"
    }
}
