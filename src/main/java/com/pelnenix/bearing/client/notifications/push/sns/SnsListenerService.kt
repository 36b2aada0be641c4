/*
 * Receives Firebase Cloud Messaging callbacks and passes each one to a newly built
 * PushNotificationManager, so no manager, provider or subscription state carries over from one
 * call to the next. A token change goes to onTokenRefreshed. An incoming message has its data map
 * copied into a Bundle first, and that Bundle goes to onPushReceived.
 */
package com.pelnenix.bearing.client.notifications.push.sns

import android.os.Bundle

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.notifications.push.EventPushSubscription
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SnsListenerService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val context = ApplicationDelegate.getContext()
        val provider = SnsPushProvider(context)
        val subscription = EventPushSubscription()
        val manager = PushNotificationManager(provider, subscription)
        manager.onTokenRefreshed()
    }
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val context = ApplicationDelegate.getContext()
        val provider = SnsPushProvider(context)
        val subscription = EventPushSubscription()
        val manager = PushNotificationManager(provider, subscription)
        manager.onPushReceived(getDataBundle(remoteMessage.data))
    }

    /**
     * Copies exactly four keys from the message data and drops any others. A key missing from the
     * map is stored as a null string, because the map lookup returns null.
     */
    fun getDataBundle(data: Map<String, String?>): Bundle {
        val bundle = Bundle()
        bundle.putString("event_oid", data["event_oid"])
        bundle.putString("message", data["message"])
        bundle.putString("oid", data["oid"])
        bundle.putString("nx", data["nx"])

        return bundle
    }
}
