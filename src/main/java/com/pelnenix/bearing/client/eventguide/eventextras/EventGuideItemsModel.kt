/*
 * Fills the event guide section with one row per viewable launch item and badges the invitations
 * entry with the pending invitation count. Each rebuild creates a private Builder that turns every
 * LaunchItem into a JSON row and records the items by oid so getLaunchItem can find them later.
 * Expansion is saved in the event's isEventGuideExpanded preference, which expandedState reads
 * back, and the accessibility text reflects both expansion and the summed badge count.
 */
package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.res.Resources
import android.text.TextUtils
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LaunchItem
import com.pelnenix.bearing.client.model.getBooleanPreference
import com.pelnenix.bearing.client.model.setBooleanPreference
import com.pelnenix.bearing.client.util.AccessibilityUtility
import com.pelnenix.util.CCLogger

import org.json.JSONException

/**
 * Builds a List Items Model for EventGuide items.
 *
 */
class EventGuideItemsModel(
        resources: Resources,
        event: Event,
        uriChangeObserver: UriChangeObserver,
        broadcastManager: LocalBroadcastManager) : BadgeableNavigationItemsModel(resources, event, uriChangeObserver, broadcastManager) {
    /**
     * The parent's section title is this resource string, returned by sectionTitle.
     */
    private val title: String = resources.getString(R.string.side_nav_event_guide)
    /**
     * Replaced on every populateItemsBuilder call and empty until the first rebuild, so
     * getLaunchItem returns null before then.
     */
    private var launchItemMap: Map<String, LaunchItem> = emptyMap()

    /*
     * NavigationItemsModel overrides
     */
    override val sectionTitle: String get() = title

    override val expandedState: Boolean get() {
        return event.getBooleanPreference("isEventGuideExpanded")
    }

    override fun onCollapsed() {
        super.onCollapsed()
        event.setBooleanPreference("isEventGuideExpanded", false)
    }

    override fun onExpanded() {
        super.onExpanded()
        event.setBooleanPreference("isEventGuideExpanded", true)
    }

    /**
     * Picks the text by case: expanded ignores badges; when collapsed, 3 badges add the plural
     * count phrase, 1 adds the singular one, and 0 adds nothing.
     */
    override fun setAccessibilityInfo(isExpanded: Boolean, convertView: View) {
        val badgeCount = totalBadgeCount
        val sb = StringBuilder()

        when {
            isExpanded -> sb.append(resources.getString(R.string.description_item_expanded, sectionTitle))
            badgeCount > 1 -> {
                sb.append(resources.getString(R.string.description_item_collapsed, sectionTitle))
                sb.append(resources.getString(R.string.description_accessibility_badge_count, badgeCount.toString()))
            }
            badgeCount > 0 -> {
                sb.append(resources.getString(R.string.description_item_collapsed, sectionTitle))
                sb.append(resources.getString(R.string.description_accessibility_badge_count_singular, badgeCount.toString()))
            }
            else -> sb.append(resources.getString(R.string.description_item_collapsed, sectionTitle))
        }
        val description = sb.toString()

        if (!TextUtils.isEmpty(description)) {
            val context = ApplicationDelegate.getContext()
            AccessibilityUtility.setExpandableMenuRoleStateDescr(convertView, " ", isExpanded, description, context)
        }
    }

    /** The launch items' badges: the user's pending appointment invitations. */
    override fun updateAllBadges() {
        // The key matches rows whose nxurl has scheme nx and authority invitations; updateBadge
        // computes the count on the IO dispatcher.
        updateBadge("nx://invitations") { Invitation.getBadgeCount() }
    }

    /**
     * Gets the launch item associated with the given ID.
     *
     * @param oid the ID of the launch item
     * @return the launch item, or null if there is none with that ID
     */
    fun getLaunchItem(oid: String): LaunchItem? = launchItemMap[oid]

    /**
     * The sequence is lazy, so onEach builds rows only because toMap consumes it. Each item yields
     * one row, and if two items share an oid the map keeps the later one.
     */
    override fun populateItemsBuilder(): NavigationItemsModel.Builder = Builder().apply {

        val launchItems = LaunchItem.getAllViewableItems()
        launchItemMap = launchItems.asSequence()
                .onEach(this::buildListItem)
                .map { it.oid to it }
                .toMap()
    }

    /**
     * ListItemsModel.Builder that can handle creating a list item given a LaunchItem object.
     */
    private class Builder : NavigationItemsModel.Builder() {

        /**
         * Starts from createListItem's row and adds the icon names and flags; on a JSONException
         * the error is logged and the row keeps whatever keys were already put.
         */
        internal fun buildListItem(item: LaunchItem) {
            val listItem = createListItem(item.displayName, item.url, true)

            try {
                listItem.put("oid", item.oid)
                listItem.put("image_name", item.iconName)
                listItem.put("fallback_image", item.themedIconName)
                listItem.put("launch_item", true)

                // The dynamic_url key is absent, not false, when the item has no dynamic URL.
                if (!item.dynamicUrl.isNullOrEmpty()) {
                    listItem.put("dynamic_url", true)
                }
            } catch (e: JSONException) {
                CCLogger.error(listItem.javaClass.simpleName + ":getData encountered exception " + e.message)
            }
        }
    }
}
