package com.pelnenix.bearing.client.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.preference.PreferenceManager
import com.google.firebase.FirebaseApp
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Notification
import com.pelnenix.bearing.client.model.SyncObject

/**
 * The notifications' settings and state: whether pushes are on, the notification channels, and
 * marking the selected event's notifications read.
 */
object NotificationSyncHelper {
    const val PUSH_CHANNEL = "com.pelnenix.channel.PushNotifications"
    const val OTHER_CHANNEL = "com.pelnenix.channel.OtherNotifications"

    /** On unless the user turned pushes off ("pushNotificationsEnabled"), and only where Firebase is set up. */
    @JvmStatic
    fun isPushEnabled(): Boolean {
        val context = ApplicationDelegate.getContext()
        // Defaults to true, so pushes are on until the user switches them off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pushNotificationsEnabled", true)
                && FirebaseApp.getApps(context).isNotEmpty()
    }

    /** Creates the app's notification channels (pushes, and others such as map preparation). */
    @JvmStatic
    fun createNotificationChannels(context: Context) {
        // Channels exist only from Android 8 (API 26); below that there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // Re-creating an existing channel leaves the importance the user set, so this can run
        // before every notification.
        manager.createNotificationChannel(NotificationChannel(PUSH_CHANNEL, context.getString(R.string.notifications_channel_push), NotificationManager.IMPORTANCE_HIGH))
        manager.createNotificationChannel(NotificationChannel(OTHER_CHANNEL, context.getString(R.string.notifications_channel_other), NotificationManager.IMPORTANCE_LOW))
    }

    /** Marks the selected event's unread notifications read; each save updates the unread badges. */
    @JvmStatic
    fun markAllRead() {
        val unread = Notification.NotificationState.UNREAD.value()
        // Each row is saved on its own, so each save updates the badges.
        SyncObject.findByCriteria(Notification::class.java, "state = ?", arrayOf(unread)).forEach {
            it.put("state", Notification.NotificationState.READ.value())
            it.save()
        }
    }
}
