/*
 * Posts the reminder notification when the alarm set by ReminderManager fires. The title comes
 * from the intent's title extra and the text is the reminder_starting_soon string.
 */
package com.pelnenix.bearing.client.eventguide.reminders

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.pelnenix.bearing.R

/**
 * Posts a schedule entry's reminder when its alarm ([ReminderManager]) goes off.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists has no effect, so doing it on each alarm makes
        // sure the channel is there before notify.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.reminder_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify_pelnenix)
            .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
            .setContentText(context.getString(R.string.reminder_starting_soon))
            .setAutoCancel(true)
            .build()
        // The notification id is the oid's hash, so a second alarm for the same item replaces its
        // notification. A missing oid hashes to 0.
        manager.notify(intent.getStringExtra(EXTRA_OID).hashCode(), notification)
    }

    companion object {
        const val EXTRA_OID = "reminderOid"
        const val EXTRA_TITLE = "reminderTitle"
        private const val CHANNEL = "com.pelnenix.channel.Reminders"
    }
}
