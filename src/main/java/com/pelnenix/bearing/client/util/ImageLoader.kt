package com.pelnenix.bearing.client.util

import android.widget.ImageView

/**
 * Loads an image from a URL or a local file path into an image view, in the background.
 */
object ImageLoader {

    open class Options {
        /** Shown while loading and when the load fails; 0 for none. */
        var placeHolderId: Int = 0
    }

    @JvmStatic
    @JvmOverloads
    fun loadImage(imageView: ImageView, url: String, options: Options = Options()) {
        var request = GlideApp.with(imageView.context).load(url)
        // A zero or negative id sets nothing; otherwise the same drawable shows both while loading
        // and after a failure.
        if (options.placeHolderId > 0) {
            request = request.placeholder(options.placeHolderId).error(options.placeHolderId)
        }
        request.into(imageView)
    }
}
