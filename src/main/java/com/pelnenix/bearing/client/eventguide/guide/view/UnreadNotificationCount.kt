/*
 * Suspends to return the count reported for the UNREAD notification state.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import com.pelnenix.bearing.client.model.Notification

internal suspend fun unreadNotificationCount(): Int {
    return Notification.NotificationState.UNREAD.getCount()
}
