/*
 * Tests MultiLevelListActivity running on a multi_level_lists row whose levels JSON holds one SQL
 * query per level. Level 0 lists organizations that have people, in first-letter sections. Each
 * row's url opens level 1 with organizationOid set. Level 1 binds that value to its "?" and lists
 * the people with their bookmark state. open checks that the intent resolves to the activity and
 * then builds it. rows waits for the list's children and joins the visible texts of each row.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.texts
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import com.pelnenix.bearing.client.model.OpenedEvent
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MultiLevelListTest {

    private fun open(intent: Intent): ListView {
        // Confirms that the link resolves to MultiLevelListActivity, so a routing change fails
        // here rather than silently building the activity.
        assertEquals(MultiLevelListActivity::class.java.name,
            RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        return Robolectric.buildActivity(MultiLevelListActivity::class.java, intent).setup().get().findViewById(android.R.id.list)
    }

    private fun ListView.rows(count: Int): List<String> {
        waitFor { childCount == count }
        // Section headers count as rows too. Each row's visible TextViews are joined with " / ",
        // so a hidden field drops out of the string.
        return (0 until count).map { getChildAt(it).texts().filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.joinToString(" / ") { it.text } }
    }

    @Test
    fun aLevelListsItsRowsInSectionsAndOpensTheNextLevelThenTheDetail() {
        select(-2.0, 24.0)
        insert("organizations", "oid" to "o1", "organization_name" to "Acme", "location_name" to "Booth 4")
        // Has no people, so the EXISTS clause leaves it out and level 0 shows one organization.
        insert("organizations", "oid" to "o2", "organization_name" to "Nobody Inc")
        insert("people", "oid" to "p1", "first_name" to "Ada", "last_name" to "Lovelace", "title" to "Engineer", "organization_oid" to "o1")
        insert("people", "oid" to "p2", "first_name" to "Alan", "last_name" to "Turing", "organization_oid" to "o1")
        val levels = JSONArray()
            .put(JSONObject().put("query", "SELECT o.oid, o.organization_name AS title, o.location_name AS subtitle, " +
                "UPPER(SUBSTR(o.organization_name, 1, 1)) AS section, " +
                "'nx://customList?listName=Speakers&listLevel=1&organizationOid=' || o.oid AS url FROM organizations o " +
                "WHERE EXISTS (SELECT 1 FROM people p WHERE p.organization_oid = o.oid) ORDER BY o.organization_name"))
            .put(JSONObject().put("query", "SELECT p.oid, p.first_name || ' ' || p.last_name AS title, p.title AS subtitle, " +
                "CASE p.oid WHEN 'p1' THEN 'b1' END AS favoriteOid, 'nx://detail?tableName=people&oid=' || p.oid AS url " +
                "FROM people p WHERE p.organization_oid = ? ORDER BY p.last_name")
                .put("args", JSONArray().put("organizationOid")))
        insert("multi_level_lists", "oid" to "mll1", "name" to "Speakers", "title" to "Speakers", "entity_table_name" to "people",
            "list_params" to JSONObject().put("cellFavoriting", 1), "levels" to levels)
        OpenedEvent(JSONObject().put("oid", "ev1").put("features", JSONArray().put("my_stuff"))).save()
        val context = RuntimeEnvironment.getApplication()

        val companies = open(IntentBuilder().buildBaseActivityIntentFromNxUrl(context, "nx://customList?listName=Speakers&title=Speakers"))
        // Two rows: the "A" section header, then the organization with its location.
        assertEquals(listOf("A", "Acme / Booth 4"), companies.rows(2))
        // Clicks position 1, the organization row; position 0 is the header.
        companies.performItemClick(companies.getChildAt(1), 1, 1)
        val next = shadowOf(companies.context as MultiLevelListActivity).nextStartedActivity
        assertEquals("bearing://customList?listName=Speakers&listLevel=1&organizationOid=o1", next.dataString)

        val people = open(next)
        // Ordered by last name. The second person has no title, so no subtitle text appears in
        // that row's joined string.
        assertEquals(listOf("Ada Lovelace / Engineer / Bookmark", "Alan Turing / Bookmark"), people.rows(2))
        val bookmarks = (0..1).map { people.getChildAt(it).findViewById<ImageButton>(R.id.cc_event_guide_list_bookmark) }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), bookmarks.map { it.visibility })
        // Selected follows favoriteOid: true for p1, false for p2.
        assertEquals(listOf(true, false), bookmarks.map { it.isSelected })
        people.performItemClick(people.getChildAt(0), 0, 0)
        assertEquals("bearing://detail?tableName=people&oid=p1", shadowOf(people.context as MultiLevelListActivity).nextStartedActivity.dataString)
    }
}
