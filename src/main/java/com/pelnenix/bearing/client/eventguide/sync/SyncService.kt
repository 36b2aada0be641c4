/*
 * Runs the selected event's sync tasks one after another and tells every requester when all of
 * them have reported done. onStartCommand records the caller's replyTo and, if no sync is running,
 * builds the three tasks, marks their class names unfinished and runs them inside the block given
 * to work. Tasks report through messenger. onTaskMessage removes finished names, and when none
 * remain it clears tasks, notifies and forgets the requesters, and stops the service. onDestroy
 * sets the shared interrupt flag and interrupts the running tasks.
 */
package com.pelnenix.bearing.client.eventguide.sync

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper
import com.pelnenix.bearing.client.eventguide.sync.eventsync.EventSync
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.work
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Syncs the selected event with the server: its details (EventSync), its theme (ThemeSync) and its
 * tables (DatabaseSync). Each start adds its replyTo messenger to those that get [MSG_SYNC_DONE]
 * once every task has sent its done message; a start during a sync joins it. A big-sync message
 * downloads the event again.
 */
@OptIn(kotlinx.coroutines.FlowPreview::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class SyncService : Service() {

    /**
     * Messengers of every start since the sync began; each gets one MSG_SYNC_DONE, then the list
     * is cleared.
     */
    private val requesters = ArrayList<Messenger>()
    private val unfinished = HashSet<String>()
    /**
     * Non-null exactly while a sync runs; a start that finds it set only adds its requester and
     * joins that sync.
     */
    private var tasks: List<ISyncTask>? = null
    private val interrupt = AtomicBoolean()
    /**
     * Its handler runs on the main looper, as onStartCommand does, so requesters and unfinished
     * are only touched on the main thread.
     */
    private val messenger = Messenger(Handler(Looper.getMainLooper(), ::onTaskMessage))

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getParcelableExtra<Messenger>(EXTRA_REPLY_TO)?.let { requesters.add(it) }
        if (tasks == null) {
            val started = listOf(EventSync(interrupt), ThemeSync(interrupt), DatabaseSync())
            tasks = started
            // Done messages name a task by javaClass.name, so this set shrinks 3, 2, 1, 0 as the
            // three tasks report, and finishing waits for all of them.
            started.mapTo(unfinished) { it.javaClass.name }
            work("SyncService") {
                for (task in started) {
                    try {
                        task.sync(messenger)
                    } catch (e: Exception) {
                        CCLogger.error(TAG, "onStartCommand", "${task.javaClass.simpleName} failed", e)
                        // A failing task still counts as done, so the sync can finish.
                        SyncTaskHelper.sendDoneMessage(task, messenger)
                    }
                }
            }
        }
        // If the process is killed, the service is not restarted until there is a new start.
        return START_NOT_STICKY
    }

    private fun onTaskMessage(message: Message): Boolean {
        when (message.what) {
            SyncTaskHelper.MSG_BIG_SYNC -> message.data.getParcelable<EventDownloadRequest>(SyncTaskHelper.KEY_DOWNLOAD_REQUEST)?.let {
                // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                startActivity(EventDownloadingActivity.buildEventDownloadingIntent(this, it, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            SyncTaskHelper.MSG_TASK_DONE -> {
                unfinished.remove(message.data.getString(SyncTaskHelper.KEY_TASK))
                // The tasks check makes a done message that arrives when no sync is running do
                // nothing.
                if (tasks != null && unfinished.isEmpty()) {
                    tasks = null
                    requesters.forEach { it.send(Message.obtain(null, MSG_SYNC_DONE)) }
                    requesters.clear()
                    stopSelf()
                }
            }
        }
        return true
    }

    override fun onDestroy() {
        interrupt.set(true)
        // Only the tasks of a running sync are interrupted, because tasks is null otherwise.
        tasks?.forEach { it.interrupt() }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "SyncService"
        const val EXTRA_REPLY_TO = "com.pelnenix.syncReplyTo"
        const val MSG_SYNC_DONE = 100

        /** Syncs the selected event; [replyTo] (if any) gets [MSG_SYNC_DONE] when it is done. */
        @JvmStatic
        fun startSync(context: Context, replyTo: Messenger?) {
            context.startService(Intent(context, SyncService::class.java).putExtra(EXTRA_REPLY_TO, replyTo))
        }
    }
}
