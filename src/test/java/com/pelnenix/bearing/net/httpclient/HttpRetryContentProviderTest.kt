/*
 * Checks that HttpRetryContentProvider stores pending requests per event oid. Two rows inserted
 * under ev1 are both listed under ev1. Appending a row's oid to the URI narrows the query to that
 * row, and ev2 sees none. urls appends the optional path segment to the event's URI and returns
 * the url column.
 */
package com.pelnenix.bearing.net.httpclient

import android.content.ContentValues
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpRetryContentProviderTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    private fun urls(eventOid: String, path: String? = null) =
        resolver.query(HttpRetryContentProvider.getUri(eventOid).apply { path?.let(::appendPath) }.build(), arrayOf("url"), null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun storesAndReturnsAPendingRequestForItsEvent() {
        resolver.insert(HttpRetryContentProvider.getUri("ev1").build(), ContentValues().apply {
            put("oid", "r1"); put("method", 1); put("url", "http://127.0.0.1/notes")
        })
        // No method is given for r2, yet it is stored, as the count of 2 under ev1 shows.
        resolver.insert(HttpRetryContentProvider.getUri("ev1").build(), ContentValues().apply { put("oid", "r2"); put("url", "http://127.0.0.1/bookmarks") })

        assertEquals(listOf("http://127.0.0.1/notes"), urls("ev1", "r1"))
        assertEquals(2, urls("ev1").size)
        assertEquals(emptyList<String>(), urls("ev2"))
    }
}
