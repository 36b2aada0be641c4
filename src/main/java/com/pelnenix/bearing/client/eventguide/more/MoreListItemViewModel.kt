package com.pelnenix.bearing.client.eventguide.more

import android.view.View
import android.widget.ImageView
import com.pelnenix.bearing.client.model.LaunchItem
import com.pelnenix.bearing.client.navigation.access.AccessHandler
import com.pelnenix.bearing.client.navigation.access.NavigationHelper

/**
 * An entry of the event's menu (a launch item): its title and icon; a tap opens it, asking for the
 * sign-in first where it needs one.
 */
class MoreListItemViewModel private constructor(val launchItem: LaunchItem) {
    /**
     * A missing display name gives an empty title.
     */
    val title: String = launchItem.displayName.orEmpty()

    fun loadIcon(imageView: ImageView) = setLaunchItemIcon(imageView, launchItem.iconName, launchItem.themedIconName)

    /**
     * The access handler is taken from the tapped view's context.
     */
    fun onClick(view: View) = NavigationHelper.navigateToMoreListItem(AccessHandler.get(view.context), launchItem)

    companion object {
        // Lets Java callers write MoreListItemViewModel.newInstance(item).
        @JvmStatic
        fun newInstance(launchItem: LaunchItem) = MoreListItemViewModel(launchItem)
    }
}
