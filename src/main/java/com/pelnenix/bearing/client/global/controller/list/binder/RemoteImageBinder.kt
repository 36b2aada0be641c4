package com.pelnenix.bearing.client.global.controller.list.binder

import android.view.View
import android.widget.ImageView
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler
import org.json.JSONObject

/**
 * Shows a row's image in view [viewId]: the local file under [pathKey] or the download under
 * [urlKey], through the list's bitmap handler.
 */
class RemoteImageBinder(private val viewId: Int, private val pathKey: String, private val urlKey: String) {

    fun bind(row: View, item: JSONObject, handler: ListBitmapHandler?) {
        // Rows without the image view are left alone.
        val image = row.findViewById<ImageView>(viewId) ?: return
        // isNull is true for a missing key as well as JSON null, so both pass null rather than an
        // empty string. With no handler nothing is loaded.
        handler?.loadInto(image, item.optString(pathKey).takeUnless { item.isNull(pathKey) }, item.optString(urlKey).takeUnless { item.isNull(urlKey) })
    }
}
