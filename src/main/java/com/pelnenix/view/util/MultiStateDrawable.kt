package com.pelnenix.view.util

import android.graphics.drawable.Drawable

/**
 * Selected and unselected theme images: ready as [drawable], or, the first time (not yet stored on
 * the device), the URLs to download them from.
 */
class MultiStateDrawable(
    val isFirstTime: Boolean,
    val drawable: Drawable? = null,
    val selectedUrl: String? = null,
    val notSelectedUrl: String? = null
)
