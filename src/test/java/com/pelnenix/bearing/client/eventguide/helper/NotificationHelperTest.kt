/*
 * Checks that NotificationHelper posts an ongoing map-preparation notification carrying its title,
 * text and progress. The app's channels are created before anything is posted. After the
 * notification is shown, dismissMapNotification must leave no notification behind.
 */
package com.pelnenix.bearing.client.eventguide.helper

import android.app.NotificationManager
import android.content.Context
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {

    @Test
    fun theMapPreparationNotificationShowsItsProgressUntilDismissed() {
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        NotificationSyncHelper.createNotificationChannels(app)

        NotificationHelper(app).showMapNotification(3, 10, "3 of 10 maps")
        // Read back by the fixed id the helper posts under.
        val shown = shadowOf(manager.getNotification(1337))
        // Progress 3 of max 10 appears as "3/10", and the text passed in is the content text.
        assertEquals(listOf("Preparing maps", "3 of 10 maps", "3/10"), listOf(shown.contentTitle, shown.contentText, "${shown.progress}/${shown.max}"))
        assertTrue(shown.isOngoing)

        NotificationHelper.dismissMapNotification()
        // After the dismiss no notification of any id is left.
        assertEquals(0, manager.allNotifications.size)
    }
}
