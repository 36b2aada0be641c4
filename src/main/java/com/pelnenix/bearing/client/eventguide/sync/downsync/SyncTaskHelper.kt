package com.pelnenix.bearing.client.eventguide.sync.downsync

import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.RemoteException
import com.pelnenix.util.CCLogger

/**
 * The messages sync tasks send to their replyTo messenger: done (with the task's class name under
 * [KEY_TASK]) and big sync (with the download request under [KEY_DOWNLOAD_REQUEST]).
 */
object SyncTaskHelper {
    const val MSG_TASK_DONE = 1
    const val MSG_BIG_SYNC = 2
    const val KEY_TASK = "task"
    const val KEY_DOWNLOAD_REQUEST = "downloadRequest"

    @JvmStatic
    fun sendDoneMessage(task: ISyncTask, replyTo: Messenger?) {
        // The class name must match the key SyncService put in its unfinished set, or the sync
        // never ends.
        send(replyTo, Message.obtain(null, MSG_TASK_DONE).apply { data.putString(KEY_TASK, task.javaClass.name) })
    }

    /** Asks for the event to be downloaded again, as [request] describes. */
    @JvmStatic
    fun sendBigSyncMessage(request: Parcelable, task: ISyncTask, replyTo: Messenger?) {
        send(replyTo, Message.obtain(null, MSG_BIG_SYNC).apply {
            // The big-sync message names the task but does not count as its done message.
            data.putString(KEY_TASK, task.javaClass.name)
            data.putParcelable(KEY_DOWNLOAD_REQUEST, request)
        })
    }

    private fun send(replyTo: Messenger?, message: Message) {
        try {
            // A null replyTo sends nothing. A RemoteException is logged and dropped, so a task
            // never fails because of it.
            replyTo?.send(message)
        } catch (e: RemoteException) {
            CCLogger.error("SyncTaskHelper", "send", "The sync's requester is gone", e)
        }
    }
}
