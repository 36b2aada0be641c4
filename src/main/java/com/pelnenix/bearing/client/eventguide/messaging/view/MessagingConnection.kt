/*
 * Holds the Messenger pair between a screen and MessagingService. Outgoing messages carry replies
 * as replyTo, so the service can answer to a handler on the main looper. bind must come first;
 * until the connection is made, and after unbind or a disconnect, send does nothing.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.util.CCLogger

/**
 * A screen's binding to [MessagingService] for the selected event: registers on connect (the
 * service answers 108 when ready), hands the service's replies to [onReply] on the main thread and
 * unregisters on [unbind].
 */
class MessagingConnection(private val context: Context, private val onReply: (Message) -> Unit) : ServiceConnection {

    private var service: Messenger? = null
    private val replies = Messenger(Handler(Looper.getMainLooper()) { onReply(it); true })

    fun bind() {
        val intent = Intent(context, MessagingService::class.java).putExtra("event_oid", Event.getSelectedEventOid())
        context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    fun unbind() {
        // 103 is sent while the service is still set; after the next line, send would drop it.
        send(103)
        service = null
        context.unbindService(this)
    }

    fun send(what: Int, obj: Any? = null) {
        try {
            // A null service makes this a no-op, and a RemoteException is only logged.
            service?.send(Message.obtain(null, what, obj).also { it.replyTo = replies })
        } catch (e: RemoteException) {
            CCLogger.error("MessagingConnection", "send", "Unable to reach the messaging service.", e)
        }
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
        service = Messenger(binder)
        // Sent on every connection, so each reconnection registers again.
        send(102)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
    }
}
