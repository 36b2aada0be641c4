package com.pelnenix.bearing.client.util

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * The app's Glide entry point (what Glide's annotation processor would generate, without extra
 * options): the request manager for a context.
 */
object GlideApp {
    /**
     * Static so Java callers can write GlideApp.with(context) as they would with generated code.
     */
    @JvmStatic
    fun with(context: Context): RequestManager = Glide.with(context)
}
