/*
 * Draws the whole document in onCreate, on the main thread. Each page of the file named by
 * EXTRA_FILE becomes a bitmap, and the bitmaps are stacked as ImageViews in a vertical
 * LinearLayout inside a ScrollView.
 */
package com.pelnenix.bearing.client.navigation

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * Shows a downloaded PDF file, its pages one below the other at the screen's width.
 */
class PdfViewerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(pages) })
        // Without the extra, onCreate returns after setting an empty scrolling layout.
        val file = File(intent.getStringExtra(EXTRA_FILE) ?: return)
        title = file.name
        val width = resources.displayMetrics.widthPixels
        PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
            for (index in 0 until renderer.pageCount) {
                // Each page is closed by use before the next one opens, because PdfRenderer allows
                // only one open page at a time.
                renderer.openPage(index).use { page ->
                    val bitmap = Bitmap.createBitmap(width, maxOf(1, width * page.height / maxOf(1, page.width)), Bitmap.Config.ARGB_8888)
                    // The renderer draws over the bitmap's existing pixels, so the bitmap is
                    // filled white first instead of being left transparent.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    pages.addView(ImageView(this).apply { setImageBitmap(bitmap); adjustViewBounds = true })
                }
            }
        }
    }

    companion object {
        const val EXTRA_FILE = "com.pelnenix.pdfFile"
    }
}
