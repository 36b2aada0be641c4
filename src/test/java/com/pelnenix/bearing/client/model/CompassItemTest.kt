/*
 * Checks that a note saved with the deleted status is not returned again: asking NoteFactory for
 * the same activity must give a note with another oid. A selected event is saved before each test.
 */
package com.pelnenix.bearing.client.model

import org.json.JSONObject
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompassItemTest {
    @Before
    fun selectEvent() {
        Event.setSelectedEvent(Event.fromJSON(JSONObject().put("oid", "ev1")).apply { save() })
    }

    /**
     * Gets the note for an activity, sets its message and saves it, so it exists in storage before
     * its status is changed.
     */
    private fun note(entityOid: String, message: String) =
        CompassItem.NoteFactory.getNoteWithTableNameAndEntityOid("activities", entityOid).apply {
            setMessage(message)
            save()
        }

    @Test
    fun aNoteMarkedDeletedIsNotFoundAgain() {
        val deleted = note("s1", "old")
        deleted.saveWithStatus(CompassItem.Status.deleted)

        // A different oid means the deleted note was passed over.
        assertNotEquals(deleted.oid, CompassItem.NoteFactory.getNoteWithTableNameAndEntityOid("activities", "s1").oid)
    }
}
