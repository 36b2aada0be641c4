package com.pelnenix.bearing.client.util

import android.content.Context
import android.net.Uri

import com.pelnenix.util.CCLogger

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object ImageFilePath {
    /**
     * Returns a local path for the image behind the uri. If no cached copy exists yet, this method will
     * copy this content from the uri to the applications cache directory.
     * *
     * @param context Application context.
     * @param uri     Uri reference to image.
     * @return Absolute Path, `null` if there is an error.
     */
    @JvmStatic
    fun getPath(context: Context, uri: Uri): String? {
        try {
            // The cache file is named from the uri's hash code, so two uris with equal hashes
            // share one file and the first copy wins.
            val tempFile = File(context.cacheDir, uri.hashCode().toString())

            // An existing file is reused as is and never refreshed from the uri.
            if (tempFile.exists()) {
                return tempFile.absolutePath
            }

            // openInputStream may return null; the copy then fails and leaves no file behind.
            val imageStream = context.contentResolver.openInputStream(uri)

            copyToTempFile(imageStream, tempFile)
            return tempFile.absolutePath
        } catch (e : IOException) {
            // Only IOException is caught; other exceptions, e.g. a SecurityException from the
            // resolver, still propagate.
            CCLogger.error(ImageFilePath::class.java.canonicalName, "error retrieving and/or copying image file")
            return null
        }
    }

    /**
     * Copies the content of the input stream into the output file.
     * @param input from stream to read.
     * @param tempFile File to write the output.
     */
    @Throws(IOException::class)
    private fun copyToTempFile(input: InputStream?, tempFile: File) {
        try {
            // use closes the output even if the copy fails; a failed copy's partial file is deleted.
            FileOutputStream(tempFile).use { output -> (input ?: throw IOException("no stream for the image")).copyTo(output) }
        } catch (e: IOException) {
            tempFile.delete()
            throw e
        } finally {
            // The input is closed here because copyTo does not close its source.
            input?.close()
        }
    }
}
