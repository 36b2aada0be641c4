package com.pelnenix.bearing.client.util.resource.loadable

import android.widget.ImageView
import com.pelnenix.bearing.client.util.resource.ResourceProxy

/**
 * A drawable resource to show in an image view, through the event theme.
 */
class ResLoadable(private val resId: Int) {
    fun loadInto(imageView: ImageView) {
        // A zero id clears the image, because ResourceProxy returns null for it.
        imageView.setImageDrawable(ResourceProxy.getDrawable(imageView.context, resId))
    }
}
