/*
 * Checks the shared storage behavior of SyncObject through Event. A save with an existing oid must
 * replace that row, and delete must report one removed row. findByCriteria must accept a list of
 * values, with an empty list giving nothing. A model sent through a Parcel must come back as its
 * class, with its fields, and without any field that jsonFieldsToExcludeOnSerialize names.
 */
package com.pelnenix.bearing.client.model

import android.os.Bundle
import android.os.Parcel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncObjectTest {
    /**
     * Builds an unsaved Event from the given JSON text.
     */
    private fun event(json: String) = Event.fromJSON(JSONObject(json))

    @Test
    fun saveUpdatesTheRowWithTheSameOidAndKeepsOnlyTableColumns() {
        event("""{"oid":"ev1","name":"Old","sponsors":[1,2]}""").save()
        // Same oid as the first save, so exactly one row must remain, named "New".
        event("""{"oid":"ev1","name":"New"}""").save()

        val stored = SyncObject.findByCriteria(Event::class.java, "oid = ?", arrayOf("ev1"))
        assertEquals(listOf("New"), stored.map { it.name })
        // delete returns the number of rows removed, here 1, and afterwards no row is found by the
        // oid.
        assertEquals(1, stored[0].delete())
        assertNull(SyncObject.findFirstByOid(Event::class.java, "ev1"))
    }

    @Test
    fun findsByAListOfValues() {
        listOf("a", "b", "c").forEach { event("""{"oid":"$it"}""").save() }
        // "x" matches no row, and a set is compared because the order isn't checked.
        assertEquals(setOf("a", "c"), SyncObject.findByCriteria(Event::class.java, "oid", listOf("a", "c", "x")).map { it.oid }.toSet())
        // An empty value list must give an empty result.
        assertTrue(SyncObject.findByCriteria(Event::class.java, "oid", emptyList<String>()).isEmpty())
    }

    @Test
    fun parcelledModelsAreRestoredAsTheirClass() {
        val parcel = Parcel.obtain()
        // Writing and then reading a real Parcel makes the restore path run, rather than just
        // handing back the same objects.
        Bundle().apply { putParcelableArray("events", arrayOf(event("""{"oid":"ev1","is_preview":true}"""))) }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The class loader lets the Bundle create Event objects when its contents are read.
        val bundle = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = Event::class.java.classLoader }

        val restored = SyncObject.restoreObjectFromParcelableArray(bundle.getParcelableArray("events")!!, Event::class.java)
        assertEquals("ev1", restored.single().oid)
        assertTrue(restored.single().isPreview)
        // No field named by jsonFieldsToExcludeOnSerialize may appear in the restored object's
        // JSON.
        assertFalse(SyncObject.jsonFieldsToExcludeOnSerialize().any { restored.single().toJSON().has(it) })
    }
}
