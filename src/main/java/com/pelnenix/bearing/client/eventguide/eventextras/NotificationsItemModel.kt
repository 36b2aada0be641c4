/*
 * Keeps the Notifications entry's badge in step with the unread notification count. At
 * construction it registers an observer with Notification and also loads the count once, and each
 * time the count is read on the IO dispatcher through updateBadge, which then stores it and
 * notifies this model's observers. onStop removes the observer before the base class cancels the
 * coroutine scope.
 */
package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.Context
import android.content.res.Resources
import android.view.View
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Notification
import com.pelnenix.bearing.client.util.AccessibilityUtility
import java.util.Observer

/**
 * [NavigationItemsModel] for the Notifications Event Guide item.
 */
class NotificationsItemModel(resources: Resources, event: Event) : SingleBadgeableItemModel(
    resources,
    event,
    resources.getString(R.string.activity_feed_notifications_title),
    R.drawable.ic_nav_notifications,
    "nx://sNotifications"
) {
    private var stateChangeObserver: Observer? = null

    init {
        // Runs after the base constructor, so the scope that updateBadge launches into already
        // exists.
        registerForUpdates()
    }

    override fun onStop() {
        // Unregistering first means no state change can launch another badge update into the scope
        // while it is cancelled.
        unregisterForUpdates()
        super.onStop()
    }

    private fun registerForUpdates() {
        // Both Observer arguments are ignored; any state change re-reads the UNREAD count rather
        // than using what was passed.
        stateChangeObserver = Observer { _, _ ->
            updateBadge {
                return@updateBadge Notification.NotificationState.UNREAD.count
            }
        }

        Notification.registerStateChangeObserver(stateChangeObserver)

        // Load the initial unread count.
        updateBadge {
            // Needed because the observer only fires on later state changes, so without this the
            // badge would stay at 0 until the first change.
            return@updateBadge Notification.NotificationState.UNREAD.count
        }
    }

    private fun unregisterForUpdates() {
        Notification.unregisterStateChangeObserver(stateChangeObserver)
    }

    override fun setAccessibilityInfo(isExpanded: Boolean, convertView: View) {
        // The superclass call sets the badge count description when the count is above 0; the
        // double-tap hint is added either way.
        super.setAccessibilityInfo(isExpanded, convertView)
        val context: Context = ApplicationDelegate.getContext()
        val message = context.getString(R.string.description_navigate_to_notifications)
        AccessibilityUtility.setDoubleTapContent(convertView, message)
    }
}
