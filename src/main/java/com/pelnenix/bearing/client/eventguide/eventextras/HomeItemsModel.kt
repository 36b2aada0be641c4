package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.res.Resources
import android.view.View

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.AccessibilityUtility

/**
 * Builds a navigation item model for the event home screen.
 *
 */
class HomeItemsModel(resources: Resources, event: Event) :
    SingleBadgeableItemModel(resources,
            event, event.name,
            R.drawable.house_icon,
            "nx://home") {

    /**
     * Gives the entry a double-tap description naming the event's home screen, ignoring
     * isExpanded.
     */
    override fun setAccessibilityInfo(isExpanded: Boolean, convertView: View) {
        val context = ApplicationDelegate.getContext()
        val description = context.getString(R.string.description_event_home_screen, event.name)
        AccessibilityUtility.setDoubleTapContent(convertView, description)
    }
}
