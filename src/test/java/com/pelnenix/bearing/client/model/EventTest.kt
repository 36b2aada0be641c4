package com.pelnenix.bearing.client.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventTest {
    private val json = """{"oid":"ev1","name":"Summit","is_preview":false,"features":["game","my_schedule"],"agenda":{}}"""

    @Test
    fun selectedEventIsUpdatedOnlyWhenTheServerChangedIt() {
        Event.fromJSON(JSONObject(json)).apply { setDownloaded(true); save() }
        Event.setSelectedEvent(Event.fromJSON(JSONObject(json)))

        assertFalse(Event.updateSelectedEvent(Event.fromJSON(JSONObject(json))))
        val changed = Event.fromJSON(JSONObject(json).put("name", "Summit 2"))
        assertTrue(Event.updateSelectedEvent(changed))
        changed.save()

        val stored = Event.getSelectedEvent()!!
        assertEquals("Summit 2", stored.name)
        assertTrue(stored.isDownloaded)
        assertTrue(stored.featureEnabled(Event.Feature.GAME) && stored.isMyScheduleEnabled)
        assertFalse(stored.featureEnabled(Event.Feature.SURVEY))
    }
}
