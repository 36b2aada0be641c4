/*
 * Checks ListBitmapHandler's fallback order, with a local provider backed by an LruCache and a
 * remote provider added after it. With no path and no URL, the image view gets the default avatar
 * drawable. Once a PNG exists at the local path, loading that path shows the very bitmap the local
 * provider cached under the file's absolute path.
 */
package com.pelnenix.bearing.client.util.resource.handler

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.LruCache
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.util.file.FilesystemUtil
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ListBitmapHandlerTest {
    @Test
    fun storedImageWinsElseTheDefault() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // With the default entry size of one, this cache holds four bitmaps, and the test needs
        // only one.
        val cache = LruCache<String, Bitmap>(4)
        val handler = ListBitmapHandler(ResLoadable(R.drawable.default_contact_avatar))
        handler.addProvider(LocalLoadableProvider(activity, cache))
        handler.addProvider(RemoteLoadableProvider(activity))
        val imageView = ImageView(activity)

        handler.loadInto(imageView, null, null)
        assertTrue(imageView.drawable is BitmapDrawable)

        val stored = File(FilesystemUtil.getFullLocalPathFor("assets/row.png"))
        stored.parentFile!!.mkdirs()
        // Writes a real 4 by 4 PNG where FilesystemUtil maps the relative path, so the local
        // provider has a file to decode.
        stored.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        handler.loadInto(imageView, "assets/row.png", "http://127.0.0.1:9/row.png")
        val shown = (imageView.drawable as BitmapDrawable).bitmap
        // assertSame rather than equals: the bitmap shown must be the cached instance itself.
        assertSame(cache.get(stored.absolutePath), shown)
    }
}
