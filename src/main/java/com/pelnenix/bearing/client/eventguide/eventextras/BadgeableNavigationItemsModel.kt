/*
 * Keeps an expandable navigation section's list and its per-item badge counts current while the
 * section is live. The constructor wires up the refresh sources. A local broadcast for user
 * changes and URI observers on the event, its launch items and its group restrictions all rebuild
 * the list, while a notification state observer only recomputes badges. Each rebuild ends in
 * finishPopulatingItems, which clears the badge map and asks the subclass, through
 * updateAllBadges, to refill it with updateBadge. getItem and bindHeaderView read that map when
 * rows and the header are drawn, and onStop undoes every registration.
 */
package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Notification
import com.pelnenix.bearing.client.util.BadgeCounter
import com.pelnenix.bearing.client.util.db.AppContentProvider
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.client.view.util.ColorSetter
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.view.StyledTextView

import java.util.Observable
import java.util.Observer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * badgeable navigation items model that can register observers and broadcast receivers that are
 * unregistered when the model is stopped.
 */
abstract class BadgeableNavigationItemsModel(
        resources: Resources,
        event: Event,
        private var uriContentObserver: UriChangeObserver?,
        broadcastManager: LocalBroadcastManager
) : NavigationItemsModel(resources, event) {

    /**
     * Every URI observer actually added, keyed by its URI, so onStop can remove each one from
     * uriContentObserver.
     */
    private val registeredObservers: HashMap<Uri, UriChangeObserver.ChangeObserver> = hashMapOf()
    /**
     * Receivers added through addBroadcastReceiver; onStop unregisters them from the
     * application-context LocalBroadcastManager.
     */
    private val registeredReceivers: MutableList<BroadcastReceiver> = mutableListOf()

    private val badgeMap: MutableMap<String, Int> = mutableMapOf()
    /**
     * Kept as a field because the same instance must be passed to unregisterStateChangeObserver in
     * onStop.
     */
    private val stateChangeObserver: Observer

    /**
     * Sum of all badge values, 0 when the map is empty; entries of 2 and 3 give 5, which the
     * collapsed header shows.
     */
    val totalBadgeCount: Int
        get() = badgeMap.asSequence().map { it.value }.sum()

    init {
        val eventChangeObserver = UriChangeObserver.ChangeObserver { uri -> onEventUriChanged(uri) }
        addBroadcastReceiver(broadcastManager, "com.pelnenix.userChanged", object: BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent) {
                populateItems()
            }}
        )

        stateChangeObserver = Observer { o, arg -> onStateChanged(o, arg) }
        Notification.registerStateChangeObserver(stateChangeObserver)

        // Observe changes to the Event URI
        val eventUri = AppContentProvider.getEventUri(event)
        addUriObserver(eventUri, eventChangeObserver)

        // Observe changes to Launch Item related URIs.
        val launchItemUri = EventContentProvider.buildEntityUri(event, "launch-items").build()
        // One observer instance serves both the launch-item and restriction URIs, since a change
        // to either means the item list is rebuilt.
        val launchItemObserver = UriChangeObserver.ChangeObserver { uri -> this.onLaunchItemsChanged(uri) }
        addUriObserver(launchItemUri, launchItemObserver)

        val restrictionUri = EventContentProvider.buildEntityUri(event, "group-restrictions").build()
        addUriObserver(restrictionUri, launchItemObserver)
    }

    /**
     * Rebuilds from whatever Event.getSelectedEvent returns rather than from the changed URI; a
     * null selection leaves the current event and items untouched.
     */
    private fun onEventUriChanged(eventUri: Uri) {
        val event = Event.getSelectedEvent()
        if (event != null) {
            this.event = event
            populateItems()
        }
    }

    private fun onStateChanged(observable: Observable, arg: Any?) {
        updateAllBadges()
    }

    protected open fun updateAllBadges() {
    }

    private fun onLaunchItemsChanged(launchItemUri: Uri) {
        populateItems()
    }

    /**
     * Clearing before updateAllBadges drops counts for items that may be gone; until each launched
     * update finishes, rows and the header show no badge.
     */
    override fun finishPopulatingItems(builder: Builder) {
        super.finishPopulatingItems(builder)
        badgeMap.clear()
        updateAllBadges()
    }

    internal fun setBadgeValue(url: String, badgeValue: Int) {
        badgeMap[url] = badgeValue
    }

    /**
     * Runs block on the imported Dispatchers.IO inside a coroutine started by launch, then stores
     * the result back in the launching context and calls setChanged before notifyObservers so
     * observers are told to redraw.
     */
    protected fun updateBadge(url: String, block: suspend CoroutineScope.() -> Int) {
        launch {
            val badge: Int = withContext(Dispatchers.IO) {
                block.invoke(this)
            }
            setBadgeValue(url, badge)
            setChanged()
            notifyObservers()
        }
    }

    override fun getItem(position: Int): JSONObject? {
        val item = super.getItem(position)

        if (item != null) {
            val nxUrl = item.optString("nxurl")
            val uri = Uri.parse(nxUrl)
            val url = uri.scheme + "://" + uri.authority
            val badgeValue = badgeMap[url]
            val badgeText = badgeValue?.let { BadgeCounter.getCountString(it) }
            if (badgeText != null) {
                try {
                    item.put("badge_text", badgeText)
                } catch (ex: JSONException) {
                    CCLogger.error(
                            item.javaClass.simpleName,
                            "getItem", "encountered exception " + ex.message,
                            ex
                    )
                }

            }
        }

        return item
    }

    override fun bindHeaderView(
            inflater: LayoutInflater,
            convertView: View?,
            parent: ViewGroup,
            colorSetter: ColorSetter,
            isExpanded: Boolean
    ): View {

        // A recycled header may be passed in, so every view state below is set on each branch
        // rather than assumed.
        val v = convertView ?: inflater.inflate(headerViewLayoutRes, parent, false)
        val title = v.findViewById<StyledTextView>(R.id.list_header_title)
        title?.text = sectionTitle
        colorSetter.setSelectorBackground(v)

        val indicator: ImageView? = v.findViewById(R.id.list_header_indicator)

        if (indicator != null) {
            val drawable = ResourcesCompat.getDrawable(indicator.getResources(), R.drawable.ic_keyboard_arrow_down, null)

            colorSetter.tintWithIconLabelColor(drawable)
            indicator.setImageDrawable(drawable)
            // Flipping vertically turns the down arrow into an up arrow while expanded.
            indicator.scaleY = if (isExpanded) -1f else 1f
        }

        val badge = v.findViewById<TextView>(R.id.list_item_badge)

        // The summed badge shows only on a collapsed header that has a title.
        if (isExpanded || sectionTitle.isNullOrEmpty()) {
            badge?.visibility = View.GONE
        } else {
            val badgeText = BadgeCounter.getCountString(totalBadgeCount)

            // An empty count string hides the badge, which may be a recycled convertView's.
            if (!TextUtils.isEmpty(badgeText)) {
                badge?.visibility = View.VISIBLE
                badge?.text = badgeText
            } else {
                badge?.visibility = View.GONE
            }
        }

        return v
    }

    override val headerViewLayoutRes: Int get() = R.layout.list_item_expandable_event_extras_header

    /**
     * Registers only while uriContentObserver is set; after onStop has nulled it, calls are
     * ignored and nothing is recorded.
     */
    fun addUriObserver(contentUri: Uri, uriChangeObserver: UriChangeObserver.ChangeObserver) {
        if (uriContentObserver != null) {
            this.uriContentObserver!!.addUriObserver(contentUri, uriChangeObserver)
            registeredObservers.put(contentUri, uriChangeObserver)
        }
    }

    fun addBroadcastReceiver(broadcastManager: LocalBroadcastManager,
                             action: String,
                             broadcastReceiver: BroadcastReceiver) {

        broadcastManager.registerReceiver(broadcastReceiver, IntentFilter(action))
        registeredReceivers.add(broadcastReceiver)
    }

    @ExperimentalCoroutinesApi
    override fun onStop() {
        // Undoes every constructor registration. The observer reference is dropped only after the
        // removal loop has used it, and super.onStop runs after the cleanup.
        Notification.unregisterStateChangeObserver(stateChangeObserver)
        val broadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())

        for (registeredReceiver in registeredReceivers) {
            broadcastManager.unregisterReceiver(registeredReceiver)
        }
        registeredReceivers.clear()

        for ((key, value) in registeredObservers) {
            uriContentObserver?.removeUriObserver(key, value)
        }

        registeredObservers.clear()

        uriContentObserver = null
        super.onStop()
    }

}
