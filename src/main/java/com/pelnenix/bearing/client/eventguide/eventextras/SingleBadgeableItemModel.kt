/*
 * Shows one navigation entry as the header row of an expandable list: a title, a tinted icon and
 * an optional count badge, with no child list. populateItems is emptied, so the base item array is
 * never filled from here. Subclasses push a count through updateBadge, which runs their block on
 * the IO dispatcher, stores the result and notifies observers so the header can be bound again.
 * bindHeaderView and setAccessibilityInfo read the stored count at bind time.
 */
package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.AccessibilityUtility
import com.pelnenix.bearing.client.view.util.ColorSetter
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.view.StyledTextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * A [NavigationItemsModel] type used only for Event Extras items' lists that contain a single child item.
 */
sealed class SingleBadgeableItemModel(
    resources: Resources, event: Event, title: String, private val iconResource: Int,
    private val nxUrl: String
) : NavigationItemsModel(resources, event) {

    /**
     * A count of 0 or below hides the badge and skips its accessibility description.
     */
    private var badgeCount = 0

    override val sectionTitle: String = title

    /**
     * Does not notify observers itself; updateBadge calls setChanged and notifyObservers after it.
     */
    fun setBadgeCount(count: Int) {
        badgeCount = count
    }

    protected override fun populateItems() {
        // no-op
    }

    // Not used, since populateItems() is a no-op here.
    protected override fun populateItemsBuilder(): Builder {
        return Builder()
    }

    override fun bindHeaderView(
        inflater: LayoutInflater, convertView: View?,
        parent: ViewGroup, colorSetter: ColorSetter, expanded: Boolean
    ): View {
        // A recycled row is reused as is; otherwise the header layout is inflated without
        // attaching, leaving the parent list to add it.
        val convertView = convertView ?: inflater.inflate(headerViewLayoutRes, parent, false)

        //Set the list item's title.
        val titleText = convertView.findViewById<StyledTextView>(R.id.list_header_title)
        titleText?.text = sectionTitle

        //Set the list item's icon.
        val icon = convertView.findViewById<ImageView>(R.id.list_header_icon)

        if (icon != null) {
            val iconButton =
                buttonItem
            var drawable: Drawable? = null
            try {
                drawable = ResourcesCompat.getDrawable(
                    icon.resources,
                    iconButton.getInt("res_id"),
                    null
                )
            } catch (e: JSONException) {
                drawable = ResourcesCompat.getDrawable(
                    icon.resources,
                    iconResource,
                    null
                )
            }

            // Tint the icon with the icon label color.
            colorSetter.tintWithIconLabelColor(drawable)

            icon.setImageDrawable(drawable)
        }

        //If a notification badge count exists, display the badge on the list item.
        val badge = convertView.findViewById<TextView>(R.id.list_item_badge)
        if (badgeCount > 0) {
            badge?.visibility = View.VISIBLE
            // For example, a badgeCount of 3 shows the text "3".
            badge?.text = "" + badgeCount
        } else {
            // GONE rather than INVISIBLE, so a hidden badge takes no room in the row.
            badge?.visibility = View.GONE
        }

        return convertView
    }

    protected fun updateBadge(block: suspend CoroutineScope.() -> Int) {
        // Launches in the model's own scope, so once onStop cancels it, running updates are
        // cancelled and new ones do not start.
        launch {
            val count = withContext(Dispatchers.IO, block)
            setBadgeCount(count)
            // java.util.Observable only notifies when the changed flag is set, so this must come
            // before notifyObservers.
            setChanged()
            notifyObservers()
        }
    }

    val buttonItem: JSONObject
        /**
         * Builds this item's representation as a [JSONObject] without adding it to a list.
         */
        get() {
            val builder = Builder()

            // pushItem is false, so the item is not added to the builder's array; a non-empty
            // nxUrl is encoded through CompassUriBuilder.
            return builder.buildListItem(sectionTitle, iconResource, nxUrl, false)
        }

    override fun setAccessibilityInfo(isExpanded: Boolean, convertView: View) {
        // The description is only written when there is a badge to describe.
        if (badgeCount > 0) {
            val badge: View = convertView.findViewById(R.id.list_item_badge)
            val context: Context = ApplicationDelegate.getContext()
            val message = context.getString(
                R.string.description_accessibility_badge_count,
                badgeCount.toString()
            )
            AccessibilityUtility.setContentDescription(badge, message)
        }
    }

    override val headerViewLayoutRes: Int
        get() = R.layout.list_item_expandable_event_extras_home_header
}
