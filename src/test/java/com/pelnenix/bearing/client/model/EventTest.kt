/*
 * Checks that updateSelectedEvent returns true only when the incoming event differs from the
 * selected one. After the update, the selected event must still be marked downloaded, as the
 * stored row is, although the incoming JSON never sets that flag.
 */
package com.pelnenix.bearing.client.model

import org.json.JSONObject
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
        // The selected copy is built fresh, without setDownloaded, so the downloaded state can
        // only come from the stored row.
        Event.setSelectedEvent(Event.fromJSON(JSONObject(json)))

        // Identical JSON must count as no change.
        assertFalse(Event.updateSelectedEvent(Event.fromJSON(JSONObject(json))))
        val changed = Event.fromJSON(JSONObject(json).put("name", "Summit 2"))
        assertTrue(Event.updateSelectedEvent(changed))
        changed.save()

        // the update keeps the stored event's downloaded state
        assertTrue(Event.getSelectedEvent()!!.isDownloaded)
    }
}
