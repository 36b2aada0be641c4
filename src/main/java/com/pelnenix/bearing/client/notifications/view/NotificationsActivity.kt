/*
 * Inflates the messaging list into the container. In lifecycleScope it then reads the
 * notifications on the IO dispatcher and turns each into a display string. Finally it sets an
 * ArrayAdapter back on the main thread.
 */
package com.pelnenix.bearing.client.notifications.view

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Notification
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper
import com.pelnenix.bearing.widget.GuideActivity
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The notifications screen (nx://sNotifications): the selected event's notifications, newest first,
 * the unread ones marked; opening it marks them all read, which clears the unread badges.
 */
class NotificationsActivity : GuideActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        title = getString(R.string.activity_feed_notifications_title)
        val content = layoutInflater.inflate(R.layout.messaging_list, findViewById<FrameLayout>(R.id.container))
        val list = content.findViewById<ListView>(android.R.id.list)
        // The empty view shows while the adapter is unset or has no rows.
        list.emptyView = content.findViewById<TextView>(android.R.id.empty).apply { setText(R.string.notifications_empty) }
        lifecycleScope.launch {
            // The lines are built before markAllRead runs on the same IO thread, so each unread
            // marker reflects the row's state when the screen opened.
            val lines = withContext(Dispatchers.IO) {
                val unread = Notification.NotificationState.UNREAD.value()
                SyncObject.findByCriteria(Notification::class.java, null, "created_at DESC").map {
                    val message = it.getAsString("message").orEmpty()
                    // An unread row gets its message wrapped in the marker string; a missing
                    // message becomes empty.
                    if (it.getAsString("state") == unread) getString(R.string.notifications_unread_marker, message) else message
                }.also { NotificationSyncHelper.markAllRead() }
            }
            // This runs on the main thread again; if the activity is destroyed first,
            // lifecycleScope cancels the coroutine and no adapter is set.
            list.adapter = ArrayAdapter(this@NotificationsActivity, android.R.layout.simple_list_item_1, lines)
        }
    }
}
