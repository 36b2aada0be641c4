package com.pelnenix.bearing.client.util.resource.provider

import android.widget.ImageView

/**
 * A source of list images: shows the image for a row's local [path] or remote [url] and returns
 * true, or returns false when it has none.
 */
interface LoadableProvider {
    /**
     * Return false without touching the view, so the next provider can try.
     */
    fun load(imageView: ImageView, path: String?, url: String?): Boolean
}
