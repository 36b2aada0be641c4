package com.pelnenix.bearing.client.util

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.pelnenix.bearing.client.ApplicationDelegate
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageLoaderTest {
    @After
    fun tearDown() = Glide.tearDown()

    @Test
    fun loadsALocalImageFileIntoTheView() {
        val context = ApplicationDelegate.getContext()
        val file = File(context.cacheDir, "logo.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val imageView = ImageView(context).apply { layoutParams = ViewGroup.LayoutParams(8, 8) }

        ImageLoader.loadImage(imageView, file.absolutePath)

        val deadline = System.currentTimeMillis() + 10_000
        while (imageView.drawable == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertNotNull(imageView.drawable)
    }
}
