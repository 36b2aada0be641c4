package com.pelnenix.bearing.client.util.db

import org.robolectric.RuntimeEnvironment
import com.pelnenix.bearing.client.model.Event
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppContentProviderTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    @Test
    fun downloadedEventIsListedAsDownloaded() {
        Event.fromJSON(JSONObject("""{"oid":"ev1","name":"Summit","venue":{"city":"Oslo"}}""")).apply {
            setDownloaded(true)
            save()
        }
        Event.fromJSON(JSONObject("""{"oid":"ev2","name":"Expo"}""")).save()

        // the directory's downloaded-events query
        val oids = resolver.query(AppContentProvider.getEventsUri(), arrayOf("oid"), "is_downloaded = ?", arrayOf("1"), null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        assertEquals(listOf("ev1"), oids)
    }
}
