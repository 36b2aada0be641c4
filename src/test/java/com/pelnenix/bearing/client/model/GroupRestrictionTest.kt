/*
 * Checks LaunchItem.getAllViewableItems. Items must come in ascending position order, and an item
 * named by a GroupRestriction row must be left out. With positions 2, 1 and 0 and l2 restricted to
 * "staff", the expected list is "Speakers" (position 0), then "Agenda" (position 2). A selected
 * event is saved before each test.
 */
package com.pelnenix.bearing.client.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupRestrictionTest {
    @Before
    fun selectEvent() {
        Event.setSelectedEvent(Event.fromJSON(JSONObject().put("oid", "ev1")).apply { save() })
    }

    /**
     * Fills the given model from the field pairs and saves it, so it returns the same object, now
     * stored.
     */
    private fun row(model: SyncObject, vararg fields: Pair<String, Any>) = model.apply {
        setFromJSON(JSONObject(fields.toMap()))
        save()
    }

    @Test
    fun viewableLaunchItemsComeInMenuOrderWithoutTheRestrictedOnes() {
        row(LaunchItem(), "oid" to "l1", "display_name" to "Agenda", "position" to 2)
        row(LaunchItem(), "oid" to "l2", "display_name" to "Staff room", "position" to 1)
        row(LaunchItem(), "oid" to "l3", "display_name" to "Speakers", "position" to 0)
        // Ties the restriction to launch_items row l2, which must then be missing from the list.
        row(GroupRestriction(), "oid" to "r1", "group_oid" to "staff", "entity_table_name" to "launch_items", "entity_record_oid" to "l2")

        assertEquals(listOf("Speakers", "Agenda"), LaunchItem.getAllViewableItems().map { it.displayName })
    }
}
