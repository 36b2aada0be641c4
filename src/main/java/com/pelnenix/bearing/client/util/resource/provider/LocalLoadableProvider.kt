package com.pelnenix.bearing.client.util.resource.provider

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import com.pelnenix.bearing.client.util.file.FilesystemUtil
import java.io.File

/**
 * Images stored on the device (a row's path, relative to the app's files), decoded once into the
 * activity's shared [cache].
 */
class LocalLoadableProvider(private val context: Context, private val cache: LruCache<String, Bitmap>) : LoadableProvider {

    override fun load(imageView: ImageView, path: String?, url: String?): Boolean {
        // Without a path the row is left to later providers.
        if (path.isNullOrEmpty()) return false
        val file = File(FilesystemUtil.getFullLocalPathFor(path))
        // Keyed by absolute path; a missing or undecodable file returns false and isn't cached, so
        // it is tried again next time.
        val bitmap = cache.get(file.absolutePath)
            ?: (if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null)?.also { cache.put(file.absolutePath, it) }
            ?: return false
        imageView.setImageBitmap(bitmap)
        return true
    }
}
