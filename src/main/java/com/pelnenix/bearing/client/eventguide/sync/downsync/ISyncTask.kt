package com.pelnenix.bearing.client.eventguide.sync.downsync

import android.os.Messenger

/**
 * One part of the selected event's sync, run by SyncService. When it has finished it sends
 * [SyncTaskHelper.sendDoneMessage] to the replyTo messenger.
 */
interface ISyncTask {
    fun sync()

    /**
     * SyncService uses this form and waits for the task's done message.
     */
    fun sync(replyTo: Messenger?)

    /**
     * Called when the service is destroyed during a sync.
     */
    fun interrupt()
}
