package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.Context
import android.content.res.Resources
import android.view.View
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.AccessibilityUtility

/**
 * [NavigationItemsModel] for the Switch Events Event Guide model.
 */
class SwitchEventItemsModel(resources: Resources, event: Event) : SingleBadgeableItemModel(
    resources,
    event,
    resources.getString(R.string.settings_menu_back_to_events),
    R.drawable.icon_switch_event,
    "nx://eventDirectory"
) {

    /**
     * Does not call the superclass, so only the double-tap hint is set and no badge count
     * description is added.
     */
    override fun setAccessibilityInfo(isExpanded: Boolean, convertView: View) {
        val context: Context = ApplicationDelegate.getContext()
        val message = context.getString(R.string.description_switch_event)
        AccessibilityUtility.setDoubleTapContent(convertView, message)
    }
}
