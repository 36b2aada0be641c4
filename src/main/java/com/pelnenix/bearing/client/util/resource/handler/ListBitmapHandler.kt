package com.pelnenix.bearing.client.util.resource.handler

import android.widget.ImageView
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable
import com.pelnenix.bearing.client.util.resource.provider.LoadableProvider

/**
 * Shows list row images: the first provider that has the row's image wins, in the order added;
 * otherwise [defaultLoadable].
 */
class ListBitmapHandler(private val defaultLoadable: ResLoadable) {
    private val providers = mutableListOf<LoadableProvider>()

    fun addProvider(provider: LoadableProvider) {
        providers.add(provider)
    }

    fun loadInto(imageView: ImageView, path: String?, url: String?) {
        // The default is set first, so a reused view never keeps the previous row's image.
        defaultLoadable.loadInto(imageView)
        // Stops at the first provider that returns true.
        providers.any { it.load(imageView, path, url) }
    }
}
