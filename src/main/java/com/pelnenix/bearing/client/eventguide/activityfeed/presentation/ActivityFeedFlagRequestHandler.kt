/*
 * Sends in-process broadcasts through LocalBroadcastManager to say that the flag on a feed item or
 * a share comment has changed. Each helper puts its object under its own action and extra key, so
 * receivers must register for the matching action. A null argument is still broadcast.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.model.ShareComment
import com.pelnenix.bearing.client.model.FeedItem

fun broadcastFeedItemForFlagResult(feedItem: FeedItem?) {
    val intent = Intent("com.pelnenix.activityfeed.feedItemFlagChanged")
    intent.putExtra("changedFeedItemFlag", feedItem)
    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent)
}

fun broadcastShareCommentForFlagResult(shareComment: ShareComment?) {
    val intent = Intent("com.pelnenix.activityfeed.shareCommentFlagChanged")
    intent.putExtra("changedShareComment", shareComment)
    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent)
}
