/*
 * Fits Firebase to the app's PushProvider interface. register fetches the instance ID token
 * asynchronously and passes it to the callback only on success. startListening and stopListening
 * start or stop SnsListenerService. The context is held through the weakReference delegate and
 * read as nullable, so each member that needs it does nothing, or reports false, when it is null.
 */
package com.pelnenix.bearing.client.notifications.push.sns

import android.content.Context
import android.content.Intent

import androidx.preference.PreferenceManager

import com.pelnenix.bearing.client.notifications.NotificationSyncHelper
import com.pelnenix.bearing.client.notifications.push.PushProvider
import com.pelnenix.bearing.client.notifications.push.PushTokenCallback
import com.pelnenix.util.weakReference
import com.google.firebase.iid.FirebaseInstanceId

class SnsPushProvider(context: Context) : PushProvider {
    private val context by weakReference<Context>(context)

    override fun register(callback: PushTokenCallback) {
        context?.let { context ->
            FirebaseInstanceId.getInstance()
                .instanceId
                .addOnSuccessListener { instanceIdResult ->
                    callback.onTokenReady(instanceIdResult.token)
                }
        }
    }

    override fun startListening() {
        context?.let { context ->
            val startServiceIntent = Intent(context, SnsListenerService::class.java)
            context.startService(startServiceIntent)
        }
    }

    override fun stopListening() {
        context?.let { context ->
            val stopServiceIntent = Intent(context, SnsListenerService::class.java)
            context.stopService(stopServiceIntent)
        }
    }

    /**
     * Reads the "registrationComplete" flag from default shared preferences, and gives false when
     * the flag is unset. This class reads the flag but never writes it.
     */
    override val isRegistered: Boolean
        get() {
            context?.let { context ->
                return PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("registrationComplete", false)
            }
            return false
        }

    override val isPushEnabled: Boolean
        get() = NotificationSyncHelper.isPushEnabled()
}
