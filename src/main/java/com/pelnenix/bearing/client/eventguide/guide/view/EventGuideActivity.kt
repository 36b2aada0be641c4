/*
 * Finishes at once when no event is selected. Otherwise it wires the drawer and side-menu
 * listeners and places the guide fragment in the container. The side-menu adapter and its models
 * are built anew in each onStart, then stopped and dropped in onStop. Because of that, listeners
 * reach them through the nullable sideMenu and do nothing while it is null. The
 * "nx_url_to_open_next" link is opened on first creation and on each new intent.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ExpandableListView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasAdapter
import com.pelnenix.bearing.client.eventguide.eventextras.EventGuideItemsModel
import com.pelnenix.bearing.client.eventguide.eventextras.HomeItemsModel
import com.pelnenix.bearing.client.eventguide.eventextras.MeItemModel
import com.pelnenix.bearing.client.eventguide.eventextras.NotificationsItemModel
import com.pelnenix.bearing.client.eventguide.eventextras.SingleBadgeableItemModel
import com.pelnenix.bearing.client.eventguide.eventextras.SwitchEventItemsModel
import com.pelnenix.bearing.client.eventguide.eventextras.UriChangeObserver
import com.pelnenix.bearing.client.eventguide.guide.util.exchangeChildFragmentByTag
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.navigation.access.AccessHandler
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.navigation.access.NavigationHelper
import com.pelnenix.bearing.widget.GuideActivity

/**
 * The selected event's home screen (nx://home): the guide's cards, and the side menu of the
 * event's sections (home, the event guide's launch items, notifications, back to the events). A
 * screen returning here with the extra "nx_url_to_open_next" (a scanned contact) has that link opened.
 */
class EventGuideActivity : GuideActivity() {

    private lateinit var drawer: DrawerLayout
    private lateinit var sideMenuList: ExpandableListView
    private var sideMenu: EventExtrasAdapter? = null

    override fun specifyContentViewId(): Int = R.layout.activity_event_guide

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Event.getSelectedEvent() == null) {
            // Returning here leaves drawer and sideMenuList unset, so none of the setup below may
            // run without an event.
            finish()
            return
        }
        drawer = findViewById(R.id.guide_drawer)
        sideMenuList = findViewById(R.id.side_menu_list)
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) = AnalyticsEngine.logEventDrawerOpened()
        })
        // The listener's result decides the click: true consumes it with no expand or collapse,
        // and false lets the list toggle the group.
        sideMenuList.setOnGroupClickListener { _, _, groupPosition, _ -> onSectionClick(groupPosition) }
        sideMenuList.setOnChildClickListener { _, _, groupPosition, childPosition, _ -> onItemClick(groupPosition, childPosition) }
        // Expand and collapse are passed to the model at the same group position. Between onStop
        // and onStart, sideMenu is null and they are ignored.
        sideMenuList.setOnGroupExpandListener { sideMenu?.models?.get(it)?.onExpanded() }
        sideMenuList.setOnGroupCollapseListener { sideMenu?.models?.get(it)?.onCollapsed() }
        // Reuses a GuideFragment already held under GUIDE_TAG, such as one restored after
        // recreation, and creates a new one only when none is found.
        exchangeChildFragmentByTag(supportFragmentManager, supportFragmentManager.findFragmentByTag(GUIDE_TAG) ?: GuideFragment(), GUIDE_TAG, R.id.container)
        // After a restore, the link was already opened on the first creation, so only a fresh
        // start opens it here.
        if (savedInstanceState == null) openNextUrl(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openNextUrl(intent)
    }

    /**
     * A missing or empty extra does nothing. Otherwise the nx link becomes an activity intent and
     * is started.
     */
    private fun openNextUrl(intent: Intent) = intent.getStringExtra("nx_url_to_open_next")?.takeIf { it.isNotEmpty() }
        ?.let { startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(this, it)) }

    override fun onStart() {
        super.onStart()
        val event = Event.getSelectedEvent() ?: return
        // The order of this list is the group order in the side menu. The click and expand
        // listeners index into the same list by group position.
        val models = listOf(
            HomeItemsModel(resources, event),
            EventGuideItemsModel(resources, event, UriChangeObserver(contentResolver), LocalBroadcastManager.getInstance(this)),
            NotificationsItemModel(resources, event),
            SwitchEventItemsModel(resources, event),
            MeItemModel(resources, event)
        )
        sideMenu = EventExtrasAdapter(this, models).also { sideMenuList.setAdapter(it) }
        // Restores expansion only for multi-item sections whose model reports expandedState. For
        // example, EventGuideItemsModel at index 1 with expandedState true expands group 1.
        // Single-item sections are skipped here.
        models.forEachIndexed { index, model -> if (model !is SingleBadgeableItemModel && model.expandedState) sideMenuList.expandGroup(index) }
    }

    override fun onStop() {
        // Stopping the adapter detaches it from the models and stops them. The next onStart builds
        // fresh ones.
        sideMenu?.onStop()
        sideMenu = null
        super.onStop()
    }

    fun openSideMenu() = drawer.openDrawer(GravityCompat.START)

    /** A single-item section opens its link; the others open and close. */
    private fun onSectionClick(groupPosition: Int): Boolean {
        // The cast fails for multi-item sections, and returning false then lets the list open or
        // close the group.
        val model = sideMenu?.models?.get(groupPosition) as? SingleBadgeableItemModel ?: return false
        drawer.closeDrawers()
        NavigationHelper.navigateToProfileListItem(AccessHandler.get(this)!!, model.buttonItem.optString("nxurl"))
        return true
    }

    private fun onItemClick(groupPosition: Int, childPosition: Int): Boolean {
        val model = sideMenu?.models?.get(groupPosition) ?: return false
        val item = model.getItem(childPosition) ?: return false
        drawer.closeDrawers()
        val accessHandler = AccessHandler.get(this)!!
        // Launch items of the event guide section navigate to the launch item looked up by "oid".
        // Every other item opens its "nxurl".
        if (model is EventGuideItemsModel && item.optBoolean("launch_item")) {
            NavigationHelper.navigateToMoreListItem(accessHandler, model.getLaunchItem(item.optString("oid")))
        } else {
            NavigationHelper.navigateToProfileListItem(accessHandler, item.optString("nxurl"))
        }
        return true
    }

    companion object {
        private const val GUIDE_TAG = "guide"
    }
}
