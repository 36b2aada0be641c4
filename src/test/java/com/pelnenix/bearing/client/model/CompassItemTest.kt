package com.pelnenix.bearing.client.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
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

    private fun note(entityOid: String, message: String) =
        CompassItem.NoteFactory.getNoteWithTableNameAndEntityOid("activities", entityOid).apply {
            setMessage(message)
            save()
        }

    @Test
    fun noteFactoryFindsTheSavedNoteOfAnEntityAndStartsANewOneOtherwise() {
        val saved = note("s1", "Bring the slides")

        val found = CompassItem.NoteFactory.getNoteWithTableNameAndEntityOid("activities", "s1")
        assertEquals(saved.oid, found.oid)
        assertEquals("Bring the slides", found.message)

        val fresh = CompassItem.NoteFactory.getNoteWithTableNameAndEntityOid("activities", "s2")
        assertNull(fresh.oid)
        assertEquals(CompassItem.ShareType.NOTE.name, fresh.shareType)
        assertEquals("s2", fresh.entityRecordOid)
    }

    @Test
    fun aNoteMarkedDeletedIsNotFoundAgain() {
        val deleted = note("s1", "old")
        deleted.saveWithStatus(CompassItem.Status.deleted)

        assertNotEquals(deleted.oid, CompassItem.NoteFactory.getNoteWithTableNameAndEntityOid("activities", "s1").oid)
    }

    @Test
    fun theServerReplyToTheSentNoteRekeysTheLocalRow() {
        val saved = note("s1", "text")
        val localOid = saved.syncable.getJSONObject("compass_item").getString("oid")

        SyncObject.findFirstByOid(CompassItem::class.java, localOid)!!
            .update(JSONObject().put("oid", "srv-9").put("updated_at", "2024-05-01T10:00:00Z"))

        assertNull(SyncObject.findFirstByOid(CompassItem::class.java, localOid))
        val stored = SyncObject.findFirstByOid(CompassItem::class.java, "srv-9")!!
        assertEquals("text", stored.message)
        assertEquals("2024-05-01T10:00:00Z", stored.getAsString("updated_at"))
    }
}
