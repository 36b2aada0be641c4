package com.pelnenix.bearing.client.notifications.push

/** Told the device's push token once the push service has issued it. */
interface PushTokenCallback {
    /**
     * The manager sends this token to the web API off the main thread.
     */
    fun onTokenReady(token: String)
}
