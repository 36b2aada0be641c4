package com.pelnenix.bearing.client.eventguide.model

import com.pelnenix.bearing.client.model.FeedItem

/**
 * The feed item whose comments are listed.
 */
class CommentValuesModel(private val feedItem: FeedItem?) {
    /**
     * Null when the model was built without an item.
     */
    fun getFeedItem(): FeedItem? = feedItem
}
