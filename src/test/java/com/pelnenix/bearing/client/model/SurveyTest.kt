/*
 * Checks Survey.getRelatedSurveys for a session. Standard surveys must be those tied to the
 * session by entity_table_name and entity_record_oid, plus those whose tag_name is among the
 * session's tags; the asked type leaves the rest out. Only "AI" is tagged on the session, so
 * "Cloud survey" must be missing. The polling survey must appear only when POLLING is asked, even
 * with an empty tag set.
 */
package com.pelnenix.bearing.client.model

import android.content.ContentValues
import com.pelnenix.bearing.client.util.db.StorageManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SurveyTest {
    /**
     * Fills the given model from the field pairs and saves it, returning the same object.
     */
    private fun row(model: SyncObject, vararg fields: Pair<String, Any>) = model.apply {
        setFromJSON(JSONObject(fields.toMap()))
        save()
    }

    @Test
    fun aSessionsSurveysAreThoseOfItselfAndOfItsTagsOfTheAskedType() {
        Event.setSelectedEvent(Event.fromJSON(JSONObject().put("oid", "ev1")).apply { save() })
        val session = row(Session(), "oid" to "s1", "name" to "Keynote") as Session
        row(Tag(), "oid" to "t1", "name" to "AI")
        row(Tag(), "oid" to "t2", "name" to "Cloud")
        // The tagging is written straight into the taggings table, linking tag t1 to activity s1.
        StorageManager.getInstance().writableDatabase!!.insert("taggings", null, ContentValues().apply {
            put("tag_oid", "t1")
            put("entity_table_name", "activities")
            put("entity_record_oid", "s1")
        })
        row(Survey(), "oid" to "v1", "name" to "Rate the keynote", "survey_type" to "standard", "entity_table_name" to "activities", "entity_record_oid" to "s1")
        row(Survey(), "oid" to "v2", "name" to "AI survey", "survey_type" to "standard", "tag_name" to "AI")
        row(Survey(), "oid" to "v3", "name" to "Cloud survey", "survey_type" to "standard", "tag_name" to "Cloud")
        row(Survey(), "oid" to "v4", "name" to "Live poll", "survey_type" to "polling", "entity_table_name" to "activities", "entity_record_oid" to "s1")

        // t2 has no tagging, so only "AI" may come back.
        val tags = Tag.getRelatedTagsForEntity("activities", "s1", "name COLLATE NOCASE ASC")
        assertEquals(listOf("AI"), tags.map { it.name })
        // The tags are passed as a set of names, not as Tag objects.
        assertEquals(listOf("AI survey", "Rate the keynote"),
            Survey.getRelatedSurveys(session, tags.map { it.name }.toSet(), Survey.SurveyType.STANDARD).map { it.name })
        assertEquals(listOf("Live poll"),
            Survey.getRelatedSurveys(session, emptySet(), Survey.SurveyType.POLLING).map { it.name })
    }
}
