package com.pelnenix.bearing.client.util.file

import com.pelnenix.bearing.client.ApplicationDelegate
import java.io.File

/**
 * Files the app keeps on the device, such as the theme images ThemeSync downloads.
 */
object FilesystemUtil {

    /** The absolute path of [path], which is relative to the app's files folder. */
    @JvmStatic
    fun getFullLocalPathFor(path: String): String = File(ApplicationDelegate.getContext().filesDir, path).absolutePath

    /** Writes [data] to the file at [path], making its folders. */
    @JvmStatic
    fun bufferedSaveDataToFile(data: ByteArray, path: String) {
        val file = File(path)
        // The result of mkdirs is ignored, because an existing folder also makes it return false.
        file.parentFile?.mkdirs()
        // Overwrites any existing file; use closes the stream even when the write throws.
        file.outputStream().buffered().use { it.write(data) }
    }
}
