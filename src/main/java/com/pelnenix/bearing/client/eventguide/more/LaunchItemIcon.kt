package com.pelnenix.bearing.client.eventguide.more

import android.widget.ImageView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.navigation.NavigationType
import com.pelnenix.bearing.client.util.ImageLoader
import com.pelnenix.bearing.client.util.resource.ResourceProxy

/**
 * Shows a launch item's icon: [iconName] is an image URL or the name of an app drawable, else the
 * themed icon [fallbackName] is tried, else the default icon; the event theme may replace the drawable.
 */
fun setLaunchItemIcon(imageView: ImageView, iconName: String?, fallbackName: String?) {
    if (NavigationType.isWebUrl(iconName)) {
        // This line is reached only when isWebUrl accepted iconName, and the !! takes that to mean
        // it is non-null.
        ImageLoader.loadImage(imageView, iconName!!)
        return
    }
    val resources = imageView.resources
    // Null or empty names map to 0 without a lookup. getIdentifier also gives 0 for an unknown
    // name, so the first non-zero id wins and iconName is tried first.
    val resId = listOf(iconName, fallbackName)
        .map { if (it.isNullOrEmpty()) 0 else resources.getIdentifier(it, "drawable", imageView.context.packageName) }
        .firstOrNull { it != 0 } ?: R.drawable.ic_launch_item_default
    imageView.setImageDrawable(ResourceProxy.getDrawable(imageView.context, resId))
}
