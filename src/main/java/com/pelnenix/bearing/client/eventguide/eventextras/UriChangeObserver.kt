package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.ContentResolver
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper

/**
 * Tells observers, on the main thread, when the content at a URI (or below it) changes. A new
 * observer is told once right after it is added, so it starts from the current content.
 */
class UriChangeObserver(private val contentResolver: ContentResolver) {

    fun interface ChangeObserver {
        fun onChange(uri: Uri)
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Entries are keyed by the (uri, observer) pair, so one observer can watch several URIs, each
     * with its own registration.
     */
    private val contentObservers = mutableMapOf<Pair<Uri, ChangeObserver>, ContentObserver>()

    fun addUriObserver(uri: Uri, observer: ChangeObserver) {
        // Adding the same pair again replaces its registration, so the observer is never called
        // twice per change.
        removeUriObserver(uri, observer)
        val contentObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) = observer.onChange(uri)
        }
        contentObservers[uri to observer] = contentObserver
        contentResolver.registerContentObserver(uri, true, contentObserver)
        // The first call is posted, and it is skipped if the pair was removed or re-added before
        // it runs.
        handler.post { if (contentObservers[uri to observer] === contentObserver) observer.onChange(uri) }
    }

    fun removeUriObserver(uri: Uri, observer: ChangeObserver) {
        contentObservers.remove(uri to observer)?.let { contentResolver.unregisterContentObserver(it) }
    }
}
