package com.pelnenix.bearing.client.eventguide.search

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.texts
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullTextSearchTest {

    /**
     * Gives one string per laid-out child: the visible TextViews among the row's texts() joined by
     * " / ", so hidden fields don't change the expected text.
     */
    private fun ListView.rows(): List<String> = (0 until childCount).map { i ->
        getChildAt(i).texts().filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.joinToString(" / ") { it.text }
    }

    @Test
    fun searchListsMatchesByTableAndOpensTheirDetailOrShowsTheEmptyState() {
        select(-2.0, 24.0)
        insert("people", "oid" to "p1", "first_name" to "Ada", "last_name" to "Lovelace", "title" to "Engineer")
        insert("activities", "oid" to "s1", "name" to "Ada in practice", "location_name" to "Hall A")
        // "Acme" does not contain "ada", so no organizations header or row is expected.
        insert("organizations", "oid" to "o1", "organization_name" to "Acme")
        // Supplies "Speakers" as the people header; activities has no metadata row, so its header
        // is the bare table name.
        insert("entity_metadata", "oid" to "m1", "table_name" to "people", "plural_display_name" to "Speakers")
        val context = RuntimeEnvironment.getApplication()
        val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(context, "nx://search?query=ada")
        // Also checks that the nx URL routes to this screen, not just that the screen works.
        assertEquals(SearchActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        val activity = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(android.R.id.list)

        // The search fills the list asynchronously; waiting for the last row's text, not only the
        // count of 4, makes sure the person row has been bound.
        waitFor { list.childCount == 4 && list.rows()[3].startsWith("Ada Lovelace /") }
        assertEquals(listOf("activities", "Ada in practice / Hall A", "Speakers", "Ada Lovelace / Engineer"), list.rows())
        // Position 3 is the person row, because the two headers take positions 0 and 2.
        list.performItemClick(list.getChildAt(3), 3, 3)
        assertEquals("bearing://detail?tableName=people&oid=p1", shadowOf(activity).nextStartedActivity.dataString)

        val searchView = activity.window.decorView.texts().filterIsInstance<SearchView>().single()
        // Passing true submits the query, so a new search runs.
        searchView.setQuery("nothing like it", true)
        val empty = activity.findViewById<View>(android.R.id.empty)
        // An empty adapter alone isn't enough here; the empty view must also become visible.
        waitFor { list.adapter.count == 0 && empty.visibility == View.VISIBLE }
    }
}
