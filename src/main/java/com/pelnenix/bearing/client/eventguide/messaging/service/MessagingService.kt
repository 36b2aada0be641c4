/*
 * Runs a bound Android service that relays messaging requests between clients, which talk to it
 * through a Messenger, and a manager built on PubNub. Binding starts a job that fetches the
 * subscriptions, subscribes to the targeted channel and each event channel, asks for pending
 * history per channel and then sends a local "com.pelnenix.messagingChange" broadcast. Client
 * messages are dispatched by their `what` code in the handler, and PubNub-related codes run in
 * coroutines that first wait for that job. The manager is built lazily from the subscription
 * credentials, so code touches it only after subscriptions exist or after joining the job.
 * Incoming chat messages either go to every registered client or raise a pending-notification
 * count.
 */
package com.pelnenix.bearing.client.eventguide.messaging.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingApiFactory
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingCredentials
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions
import com.pelnenix.bearing.client.eventguide.messaging.callback.SubPnCallback
import com.pelnenix.bearing.client.eventguide.messaging.filter.LastMessageHistoryFilter
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilter
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilterFactory
import com.pelnenix.bearing.client.eventguide.messaging.filter.PendingMessagesHistoryFilter
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory
import com.pelnenix.bearing.client.model.User
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.history.PNHistoryResult

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public class MessagingService: Service() {

    companion object {
        private val TAG = MessagingService::class.java.simpleName
        private const val DEBUG = false
    }

    /**
     * Every client receives this binder, and the handler built with no Looper argument runs on the
     * thread that creates the service.
     */
    private val messenger: Messenger = Messenger(MessagingServiceHandler())
    /**
     * Filled by code 102 and emptied by code 103 and by onDestroy, and the listener sends each
     * incoming direct message to every entry.
     */
    private val listOfClients = ArrayList<Messenger>()
    internal var subscriptions: MessagingSubscriptions? = null
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the scope or its other
     * children, and onDestroy cancels them all.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MessagingService"))
    /**
     * Comes from the bind intent and is set on any channel entry that retrieveHistory creates.
     */
    private var eventOid: String? = null
    /**
     * Set by code 110 and cleared by 111, and messages on this channel are forwarded to clients
     * instead of being counted as pending.
     */
    private var directMessageChannel: String? = null
    /**
     * Holds the initialization launched in onBind, which the handler joins before any PubNub call.
     */
    internal var initializeJob: Job? = null

    /**
     * The lazy block runs once and keeps its result, including null, so if it is first read while
     * subscriptions is null, the missing credentials make the factory return null for good.
     */
    internal val pubnubManager by lazy {
        pubnubManagerFactory(subscriptions?.credentials)
    }

    private val networkReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The null check keeps a connectivity change from forcing the lazy manager before
                // credentials are known.
                if (subscriptions != null) {
                    pubnubManager?.reconnect()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(networkReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    override fun onBind(intent: Intent?): IBinder {
        // Read before the job starts so that channel entries created later can carry the event id.
        eventOid = intent?.getStringExtra("event_oid")

        initializeJob = coroutineScope.launch {
            // If the user is not authenticated the job ends with subscriptions still null, so
            // later PubNub calls find no manager and the client gets code 113.
            if (!AuthenticationHelper.isAuthenticated()) {
                return@launch
            }
            // Order matters: subscriptions must be loaded before initSubscriptions reads them and
            // before the lazy manager reads their credentials.
            updateSubscriptions()
            initSubscriptions()
            val messageIntent = Intent("com.pelnenix.messagingChange")
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(messageIntent)
        }
        return messenger.binder
    }

    override fun stopService(name: Intent): Boolean {
        if (DEBUG) CCLogger.log(TAG, "stopService", "Stopping messaging service.")
        return super.stopService(name)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels initialization before the whole scope, and then the receiver, the manager and
        // the client list are released.
        initializeJob?.cancel()
        initializeJob = null
        coroutineScope.cancel()
        unregisterReceiver(networkReceiver)
        pubnubManager?.stopPubnub()
        listOfClients.clear()
        PendingNotificationsCount.clear()
    }

    private suspend fun updateSubscriptions() {
        withContext(Dispatchers.IO) {
            val user = User.getInstance()
            val accessTokenInfo = user.accessTokenInfo
            val accessTokenExpired = accessTokenInfo?.isAccessTokenExpired
            // A token marked expired only delays the fetch by one second, while null token info or
            // an unexpired token goes straight to the request.
            if (accessTokenExpired != null && accessTokenExpired) {
                delay(1000)
            }

            // Replaces the whole subscriptions object, including any channel entries added earlier
            // by retrieveHistory.
            subscriptions = MessagingApiFactory.createMessagingAPI().getSubscriptions()
        }
    }

    private fun initSubscriptions() {
        // For each channel, onEach asks for PENDING history with no reply target, so those results
        // only update pending counts, and the channel keys are then collected for subscribing.
        subscriptions?.let {
            // subscribe to the targeted channel
            subscribeTargetedChannel(it.targetedChannel)
            // subscribe and track event chat channels
            val channels = it.channels
            // retrieve message history
            val eventChannelKeys = channels.asSequence()
                .onEach { (_, value) ->
                    MessageHistoryFilterFactory.filterFromType(value, MessageHistoryFilterFactory.PENDING)?.let { messageHistoryFilter ->
                        retrieveHistory(messageHistoryFilter, null)
                    } ?: CCLogger.warn(TAG, "initSubscriptions", "Unable to retrieve history - filter is not defined for channel = $value")
                }
                .map { it.key }
                .toList()

            // The listener passed here routes received messages, and the messenger is handed to
            // SubPnCallback.
            pubnubManager?.initSubsAndListener(eventChannelKeys, SubPnCallback(OnMessageReceivedListener(), messenger))
        }
    }

    private fun subscribe(channel: String) {
        if (DEBUG) CCLogger.log(TAG, "subscribe", "Receiving from channel = $channel")
        pubnubManager?.newSubscription(channel)
    }

    private fun unsubscribe(channel: String?) {
        channel?.let {
            pubnubManager?.unsubscribe(it)
        }
    }

    private fun sendPayload(message: com.pelnenix.bearing.client.eventguide.messaging.model.Message) {
        if (DEBUG) CCLogger.log(TAG, "sendPayload", "Sending payload = $message")
        pubnubManager?.publishMessage(message)
    }

    private suspend fun retrieveHistory(filterModel: FilterMessage, replyTo: Messenger?) {
        if (DEBUG) CCLogger.log(TAG, "MessageSender.retrieveHistory", "Retrieving history for channel = ${filterModel.channel}" +
                ", filterType = ${filterModel.filterType}, channels = ${subscriptions?.channels}")
        // if this method is called early it is possible that the subs list is still null
        // as a safety we should check, and instantiate the subs now if they're not available
        if (filterModel.filterType == MessageHistoryFilterFactory.LAST || subscriptions == null) {
            // A LAST request always refreshes subscriptions, and other filter types refresh only
            // when none are loaded yet.
            updateSubscriptions()
        }
        val channels = subscriptions?.channels
        // getOrPut adds a missing channel to the map; for example, a request for channel "x" that
        // is not subscribed stores MessagingChannel("x", eventOid, null) and then uses it.
        val channelHistory = channels?.getOrPut(filterModel.channel) {
            MessagingChannel(filterModel.channel, eventOid, null)
        }
        // Any null result from the factory is logged and dropped by the overload below.
        val messageHistoryFilter = MessageHistoryFilterFactory.filterFromType(channelHistory, filterModel.filterType)
        retrieveHistory(messageHistoryFilter, replyTo)
    }

    /**
     * Picks the history query from the filter subtype: Last uses its own count, Full uses 100
     * newest, and Pending with start 0 or more reads 100 forward from start, while a negative
     * start reads the 100 newest.
     */
    private fun retrieveHistory(filter: MessageHistoryFilter?, replyTo: Messenger?) {
        val filterNonNull = filter ?: run {
            CCLogger.warn(TAG, "retrieveHistory", "Could not retrieve history - filter is not defined.")
            return
        }
        val channel = filterNonNull.channel ?: run {
            CCLogger.error(TAG, "retrieveHistory", "Unable to retrieve history - channel is undefined.")
            return
        }

        // The type code is sent to the callback so it can update pending counts and label the
        // reply.
        val filterType = MessageHistoryFilterFactory.typeForFilter(filterNonNull)

        when (filterNonNull) {
            is LastMessageHistoryFilter -> {
                getMessages(channel, filterNonNull.count, false, -1L, replyTo, filterType)
            }
            is MessageHistoryFilter.FullMessageHistoryFilter -> {
                getMessages(channel, 100, false, -1L, replyTo, filterType)
            }
            is PendingMessagesHistoryFilter -> {
                when {
                    filterNonNull.start >= 0 -> {
                        getMessages(channel, 100, true, filterNonNull.start, replyTo, filterType)
                    }
                    else -> {
                        getMessages(channel, 100, false, -1, replyTo, filterType)
                    }
                }
            }
        }
    }

    private fun getMessages(channel: String, count: Int?, reverse: Boolean, startTime: Long, replyTo: Messenger?, historyMode: Int) {
        pubnubManager?.getHistory(channel, count, reverse, startTime, object : PNCallback<PNHistoryResult> {
            override fun onResponse(result: PNHistoryResult?, status: PNStatus) {
                // A null result becomes a fixed empty-history text, so a MessageHistory is always
                // built.
                val pnHistoryResultText = MessageHistory.pnHistoryToString(result) ?: "[[],0,0]"
                val history = MessageHistory(channel, pnHistoryResultText)

                // handle pending history if this is a pending history call
                if (historyMode == MessageHistoryFilterFactory.PENDING) {
                    // Pending counts are updated whether or not a client is waiting for a reply.
                    PendingNotificationsCount.handlePendingHistory(history, this@MessagingService)
                }

                if (replyTo != null) {
                    try {
                        val msg = HistoryMessage()
                        msg.history = history
                        subscriptions?.let {
                            // messageChannel stays null if the channel is missing from the current
                            // map, while totalChannels is the map size at reply time.
                            msg.messageChannel = it.channels[channel]
                            msg.totalChannels = it.channels.size
                        }
                        msg.filterType = historyMode
                        if (history.isValid()) {
                            // Code 105 carries the HistoryMessage, and code 106 has no payload and
                            // marks a history that failed isValid.
                            replyTo.send(Message.obtain(null, 105, msg))
                        } else {
                            CCLogger.warn(TAG, "getMessages.onResponse", "Skipping sending invalid history = ${history.history} to remote client.")
                            replyTo.send(Message.obtain(null, 106))
                        }
                    } catch (e: RemoteException) {
                        CCLogger.error(TAG, "getMessages.onResponse", "Unable to send history to remote client.", e)
                    }
                }
            }
        })
    }

    private fun directMessageOpened(channel: String) {
        this.directMessageChannel = channel
    }

    private fun directMessageClosed() {
        this.directMessageChannel = null
    }

    private fun subscribeTargetedChannel(channel: String) {
        pubnubManager?.newSubscription(channel)
    }

    /**
     * Sends one LAST request per channel, and each one replies on its own to the same client.
     */
    private fun retrieveLastMessageHistories(replyTo: Messenger) {
        subscriptions?.let {
            val channels = it.channels
            // Missing subscriptions get no reply at all; an empty map gets one 105 with no payload,
            // meaning no messages exist.
            if (channels.isEmpty()) {
                try {
                    // let the client know No Messages exist
                    replyTo.send(Message.obtain(null, 105))
                } catch (e: RemoteException) {
                    CCLogger.error(TAG, "retrieveLastMessageHistories: no messages", "Unable to send message to remote client.", e)
                }

                return
            }
            // This calls the non-suspending overload, so no refresh of subscriptions happens here,
            // unlike code 101 with a LAST filter.
            for ((_, value) in channels) {
                retrieveHistory(MessageHistoryFilterFactory.filterFromType(value, MessageHistoryFilterFactory.LAST), replyTo)
            }
        } ?: run {
            CCLogger.warn(TAG, "retrieveLastMessageHistories: ", "called before subscriptions were ready.")
        }
    }

    /**
     * Returns null unless the publish, subscribe and auth keys are all non-null and non-empty.
     */
    private fun pubnubManagerFactory(credentials: MessagingCredentials?): PubnubManager? {
        val publishKey: CharSequence? = credentials?.publishKey
        val subscribeKey: CharSequence? = credentials?.subscribeKey
        val authKey: CharSequence?  = credentials?.authKey

        if (DEBUG) CCLogger.log(TAG, "pubnubManagerFactory", "Starting pubnub with credentials = $credentials")

        // Check credentials.
        if (publishKey.isNullOrEmpty() || subscribeKey.isNullOrEmpty() || authKey.isNullOrEmpty()) {
            CCLogger.error(TAG, "pubnubManagerFactory", "Unable to start pubnub - invalid credentials = $credentials")
            return null
        }
        return PubnubManager(credentials)
    }

    inner class MessagingServiceHandler : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // client receiver registered
                102 -> {
                    // A repeat registration is not added twice, but the client still receives code
                    // 108 each time.
                    if (!listOfClients.contains(msg.replyTo)) {
                        listOfClients.add(msg.replyTo)
                    }

                    // let the client know the service is ready
                    try {
                        msg.replyTo.send(Message.obtain(null, 108))
                    } catch (e: RemoteException) {
                        CCLogger.error(TAG, "register", "Unable to send message to remote client.", e)
                    }
                }
                // client receiver unregistered
                103 -> listOfClients.remove(msg.replyTo)
                // direct message opened
                110 -> directMessageOpened(msg.obj as String)
                // direct message closed
                111 -> directMessageClosed()
                // reset pending direct message count
                114 -> PendingNotificationsCount.setPendingNotificationsCount(msg.obj as String, 0, this@MessagingService)
                else -> {
                    // Filter out any pubnub calls that needs initialization. Don't waste our resources on other
                    // messages that don't care about the credentials.
                    if (isPubnubCall(msg.what)) {
                        // Make a copy of message as this message will be recycled after this handler is finished.
                        val messageCopy: Message = Message.obtain(msg)
                        // Launch coroutine to run all Pubnub related calls.
                        coroutineScope.launch {
                            // Joining a finished job returns at once, so the check only skips a
                            // call that is not needed.
                            if (initializeJob?.isActive == true) {
                                // To save on resources, only join when we have to.
                                initializeJob?.join()
                            }
                            // If pubnub couldn't be started after initialization then we can't do a pubnub call.
                            // Notify the client.
                            if (pubnubManager == null) {
                                // After code 113 the call still runs, and its manager-based steps
                                // then do nothing because they use null-safe calls.
                                try {
                                    messageCopy.replyTo?.send(Message.obtain(null, 113))
                                } catch (e: RemoteException) {
                                    CCLogger.error(TAG, "pubnubCall", "Unable to send message to remote client.", e)
                                }
                            }
                            runPubnubCall(messageCopy)
                        }
                    }
                }
            }
        }

        // Run pubnub related calls. Return true if pubnub call can work, return false otherwise.
        internal suspend fun runPubnubCall(msg: Message): Boolean {
            // Code 112 returns false because its replies are sent separately by
            // retrieveLastMessageHistories.
            when (msg.what) {
                // send payload
                100 -> sendPayload(msg.obj as com.pelnenix.bearing.client.eventguide.messaging.model.Message)
                // retrieve history
                101 -> retrieveHistory(msg.obj as FilterMessage, msg.replyTo)
                // retrieve last message histories
                112 -> {
                    retrieveLastMessageHistories(msg.replyTo)
                    return false
                }
                // subscribe
                104 -> subscribe(msg.obj as String)
                // unsubscribe
                109 -> unsubscribe(msg.obj as? String)
                else -> return false
            }
            return true
        }

        /**
         * Must list the same codes that runPubnubCall handles, because any other code reaching the
         * else branch is ignored.
         */
        private fun isPubnubCall(what: Int): Boolean {
            return when (what) {
                100 -> true
                101 -> true
                112 -> true
                104 -> true
                109 -> true
                else -> false
            }
        }
    }

    private inner class OnMessageReceivedListener : IOnMessageReceived {
        override fun onMessageReceived(message: com.pelnenix.bearing.client.eventguide.messaging.model.Message, channel: String) {
            // For example, with channel "a" open through code 110, a message on "a" goes to every
            // client as code 107, while a message on "b" raises the pending count for "b".
            if (directMessageChannel == channel) {
                for (client in listOfClients) {
                    try {
                        client.send(Message.obtain(null, 107, message))
                    } catch (e: RemoteException) {
                        CCLogger.error(TAG, "message","Unable to send message to remote client.", e)
                    }
                }
            } else {
                PendingNotificationsCount.incrementCount(channel, this@MessagingService)
            }
        }

        override fun onNewChannelToSubscribe(channel: String) {
            subscribe(channel)
        }

        override fun setSubscriptions(apiSubscriptions: MessagingSubscriptions) {
            // Swaps in new subscriptions, but a manager already built by the lazy property keeps
            // the credentials it was made with.
            this@MessagingService.subscriptions = apiSubscriptions
        }
    }

    /**
     * Implemented by OnMessageReceivedListener, whose instance is passed to SubPnCallback in
     * initSubscriptions.
     */
    interface IOnMessageReceived {
        fun onMessageReceived(message: com.pelnenix.bearing.client.eventguide.messaging.model.Message, channel: String)
        fun onNewChannelToSubscribe(channel: String)
        fun setSubscriptions(apiSubscriptions: MessagingSubscriptions)
    }
}
