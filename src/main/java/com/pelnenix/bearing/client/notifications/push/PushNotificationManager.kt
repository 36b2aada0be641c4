package com.pelnenix.bearing.client.notifications.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Notification
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper
import com.pelnenix.util.coroutines.work
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Joins the push service ([provider]) to the web API ([subscription]) and shows the pushes: a push
 * (event_oid, message, oid, nx) of the selected event is kept as an unread [Notification], and a
 * notification opens its nx link (the notifications screen when it has none).
 */
class PushNotificationManager(private val provider: PushProvider, private val subscription: EventPushSubscription) {

    /** At the app's start: registers the device unless it already is, and listens for pushes. */
    fun start() {
        // With pushes off, the device neither registers nor listens.
        if (!provider.isPushEnabled) return
        // Registers only when not yet registered; listening starts either way.
        if (!provider.isRegistered) onTokenRefreshed()
        provider.startListening()
    }

    /** Sends the push service's (new) token to the web API; registration is complete once it is kept. */
    fun onTokenRefreshed() {
        if (!provider.isPushEnabled) return
        provider.register(object : PushTokenCallback {
            override fun onTokenReady(token: String) {
                // subscribe blocks, so it runs off the calling thread.
                work("push subscription") {
                    // The flag is set only once the web API has kept the token.
                    if (subscription.subscribe(token)) {
                        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                            .putBoolean("registrationComplete", true).apply()
                    }
                }
            }
        })
    }

    fun onPushReceived(data: Bundle) {
        val context = ApplicationDelegate.getContext()
        // A push without a message is dropped entirely.
        val message = data.getString("message") ?: return
        val eventOid = data.getString("event_oid")
        // Only the selected event's push is stored; the system notification is shown for any
        // event.
        if (eventOid != null && eventOid == Event.getSelectedEventOid()) {
            Notification().apply {
                data.getString("oid")?.let { setOid(it) }
                put("message", message)
                put("state", Notification.NotificationState.UNREAD.value())
                // An ISO 8601 UTC time with a literal Z, fixed-width so it sorts by time as text.
                put("created_at", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()))
            }.save()
        }
        val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(context, data.getString("nx") ?: "nx://sNotifications")
            .putExtra("event_oid", eventOid)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The same oid (or, without one, the same message) reuses the id, so it replaces the
        // earlier notification and its PendingIntent.
        val id = (data.getString("oid") ?: message).hashCode()
        // FLAG_UPDATE_CURRENT replaces the extras of a PendingIntent with the same id;
        // FLAG_IMMUTABLE is required from Android 12.
        val pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // On Android 8 and later the channel must exist before notify.
        NotificationSyncHelper.createNotificationChannels(context)
        val notification = NotificationCompat.Builder(context, NotificationSyncHelper.PUSH_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify_pelnenix)
            .setContentTitle(Event.findFirstByOid(Event::class.java, eventOid)?.name ?: context.getString(R.string.app_name))
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        (context.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
    }
}
