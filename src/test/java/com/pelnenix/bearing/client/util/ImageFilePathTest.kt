package com.pelnenix.bearing.client.util

import android.net.Uri
import com.pelnenix.bearing.client.ApplicationDelegate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageFilePathTest {
    @Test
    fun copiesTheImageIntoTheCacheOnce() {
        val context = ApplicationDelegate.getContext()
        val picked = File(context.filesDir, "picked.jpg").apply { writeText("first") }
        val uri = Uri.fromFile(picked)

        val path = ImageFilePath.getPath(context, uri)!!
        assertEquals("first", File(path).readText())

        picked.writeText("second")
        assertEquals(path, ImageFilePath.getPath(context, uri))
        assertEquals("first", File(path).readText())
    }
}
