package com.pelnenix.bearing.client.util.resource.provider

import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.pelnenix.bearing.client.util.GlideApp

/**
 * Images downloaded from a row's URL, tied to the activity's lifecycle; the image view keeps what
 * it shows until the download arrives.
 */
class RemoteLoadableProvider(private val activity: FragmentActivity) : LoadableProvider {

    override fun load(imageView: ImageView, path: String?, url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        // The current drawable is the placeholder, so the view doesn't go blank; true is returned
        // before the download finishes.
        GlideApp.with(activity).load(url).placeholder(imageView.drawable).into(imageView)
        return true
    }
}
