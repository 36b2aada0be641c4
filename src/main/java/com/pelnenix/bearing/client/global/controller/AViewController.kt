package com.pelnenix.bearing.client.global.controller

import android.graphics.Bitmap
import android.util.LruCache
import com.pelnenix.bearing.widget.GuideActivity

/**
 * A guide screen that shows lists: a [GuideActivity] (with its toolbar, search state and user
 * settings) whose lists share one cache of decoded images.
 */
open class AViewController : GuideActivity() {

    /** Decoded list images by file path, up to an eighth of the memory the app may use. */
    val sharedBitmapsCache: LruCache<String, Bitmap> by lazy {
        // The size is in kilobytes. For example, a 256 MB max memory gives 262144 / 8 = 32768 KB.
        object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
            /**
             * Measured in kilobytes to match the maximum size.
             */
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
        }
    }
}
