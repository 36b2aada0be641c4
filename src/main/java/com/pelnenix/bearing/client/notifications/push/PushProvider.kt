package com.pelnenix.bearing.client.notifications.push

/** A push service: issues the device's token and delivers the pushes. */
interface PushProvider {
    fun register(callback: PushTokenCallback)
    fun startListening()
    fun stopListening()
    /**
     * When false, start() asks for a token.
     */
    val isRegistered: Boolean
    val isPushEnabled: Boolean
}
