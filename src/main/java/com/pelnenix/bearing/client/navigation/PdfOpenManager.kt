/*
 * Turns a PDF link into a local file and a viewer screen. open() runs its work off the main
 * thread: it reuses a cached copy when one exists, and otherwise fetches the url with OkHttp and
 * streams the body to disk. It then switches to the main thread either to start PdfViewerActivity
 * with the file's absolute path or to show the generic error toast.
 */
package com.pelnenix.bearing.client.navigation

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.pelnenix.bearing.R
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * Opens a PDF link in the app: downloads it once into the cache, then shows it in
 * [PdfViewerActivity].
 */
class PdfOpenManager(private val context: Context, private val url: String) {

    fun open() {
        work("open pdf") {
            // The file name comes from url.hashCode(), so the same url always maps to the same
            // file, and urls with equal hash codes map to the same file too.
            val file = File(File(context.cacheDir, "pdf").apply { mkdirs() }, "${url.hashCode()}.pdf")
            // An existing file counts as downloaded without any request; the try block runs only
            // when the file is missing.
            val downloaded = file.exists() || try {
                OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body
                    // A failed response or a missing body gives false and writes nothing; use
                    // closes the response either way.
                    if (response.isSuccessful && body != null) {
                        body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                        true
                    } else false
                }
            } catch (e: Exception) {
                CCLogger.error("PdfOpenManager", "open", "download of $url failed", e)
                // Removes a partly written file, so a failed copy is not taken for a cached PDF on
                // the next open.
                file.delete()
                false
            }
            // Starting an activity and showing a toast both have to happen on the main thread.
            withContext(Dispatchers.Main) {
                if (downloaded) {
                    // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that need not
                    // be an activity.
                    context.startActivity(Intent(context, PdfViewerActivity::class.java)
                        .putExtra(PdfViewerActivity.EXTRA_FILE, file.absolutePath)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } else {
                    Toast.makeText(context, R.string.generic_error_message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
