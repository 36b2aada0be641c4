/*
 * Checks the schedule screen in its two modes, the full activity schedule and My schedule, with
 * rows seeded directly into the guide's event database. The shared helpers rows and showDayOf are
 * also used by other schedule tests. showDayOf formats a day a given number of hours from now in
 * the Amsterdam zone and selects the matching spinner entry. rows then lays out the list and reads
 * each row's name. Each open asserts that the nx link resolves to ScheduleActivity before the
 * activity is built.
 */
package com.pelnenix.bearing.client.eventguide.schedule.view

import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.at
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import com.pelnenix.bearing.client.eventguide.guide.view.GuideCardsProvider
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Returns every row's name in adapter order, so a comparison checks order as well as content.
 */
internal fun ScheduleActivity.rows(): List<String> {
    val list = findViewById<RecyclerView>(R.id.recycler_view)
    // A RecyclerView only creates holders once measured and laid out; the 4000-pixel height lets
    // all seeded rows be laid out so each position has a holder.
    list.measure(0, 0); list.layout(0, 0, 1000, 4000)
    return (0 until list.adapter!!.itemCount).map { position ->
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.schedule_row_name).text.toString()
    }
}

/** Picks the day [hours] from now in the spinner and waits for its rows. */
internal fun ScheduleActivity.showDayOf(hours: Double, expected: List<String>) {
    val spinner = findViewById<Spinner>(R.id.schedule_date_spinner)
    // The label must match the spinner's items, formatted "EEE, MMM d" in the default locale and
    // the Amsterdam zone, since the day is computed in that zone.
    val day = java.text.SimpleDateFormat("EEE, MMM d", java.util.Locale.getDefault())
        .apply { timeZone = java.util.TimeZone.getTimeZone("Europe/Amsterdam") }.format(java.util.Date(System.currentTimeMillis() + (hours * 3_600_000).toLong()))
    // Waits for the day to appear in the spinner before selecting it; first would throw if it were
    // still missing.
    waitFor { (0 until spinner.adapter.count).any { spinner.adapter.getItem(it) == day } }
    spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == day })
    // Waits until the rows match the expected names exactly and in order.
    waitFor { rows() == expected }
}

@RunWith(RobolectricTestRunner::class)
class ScheduleActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun open(nxUrl: String): ScheduleActivity {
        val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(context, nxUrl)
        assertEquals(ScheduleActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        return Robolectric.buildActivity(ScheduleActivity::class.java, intent).setup().get()
    }

    @Test
    fun scheduleShowsADayAtATimeFilteredByTheLinkAndOpensARowsDetail() {
        select(-2.0, 72.0)
        insert("tracks", "oid" to "trk-design", "name" to "Design")
        insert("tags", "oid" to "tag-hands-on", "name" to "Hands-on")
        insert("activities", "oid" to "a1", "name" to "Keynote", "start_datetime" to at(25.0), "end_datetime" to at(26.0))
        insert("activities", "oid" to "a2", "name" to "Sketching", "start_datetime" to at(25.5), "end_datetime" to at(27.0), "track_oid" to "trk-design")
        // 49 hours is 24 hours after 25, so this activity falls on the next day's spinner entry.
        insert("activities", "oid" to "a3", "name" to "Closing", "start_datetime" to at(49.0), "end_datetime" to at(50.0))
        insert("taggings", "oid" to "g1", "tag_oid" to "tag-hands-on", "entity_table_name" to "activities", "entity_record_oid" to "a2")
        insert("taggings", "oid" to "g2", "tag_oid" to "tag-hands-on", "entity_table_name" to "activities", "entity_record_oid" to "a3")
        insert("presenters", "oid" to "p1", "person_oid" to "per-1", "activity_oid" to "a2")
        // Two presenters on a2 still give it one row in the expected lists.
        insert("presenters", "oid" to "p2", "person_oid" to "per-2", "activity_oid" to "a2")

        val schedule = open("nx://activities")
        schedule.showDayOf(25.0, listOf("Keynote", "Sketching"))
        schedule.showDayOf(49.0, listOf("Closing"))

        // With both filters only a2 matches: a3 has the tag but no track, and a1 has neither.
        val tagged = open("nx://activities?tag_oid=tag-hands-on&track_oid=trk-design")
        tagged.showDayOf(25.0, listOf("Sketching"))
        // The banner names both filters, in either order.
        waitFor { tagged.findViewById<TextView>(R.id.schedule_filter_banner).text == "Hands-on, Design" || tagged.findViewById<TextView>(R.id.schedule_filter_banner).text == "Design, Hands-on" }

        tagged.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("bearing://detail?tableName=activities&oid=a2", shadowOf(tagged).nextStartedActivity.dataString)
    }

    @Test
    fun myScheduleShowsWhatTheUserHasButNotWhatTheyDeclined() {
        select(-2.0, 72.0, "my_schedule")
        User.getInstance().saveEventProfile("ev1", JSONObject().put("ident", "user-ada")
            .put("access_token_info", AccessTokenInfo(JSONObject().put("access_token", "token-ada")).toString()))
        insert("activities", "oid" to "a1", "name" to "Keynote", "start_datetime" to at(25.0), "end_datetime" to at(26.0))
        // s1 is linked to activity a1; the list expects one "Keynote" row, not two.
        insert("schedule_items", "oid" to "s1", "name" to "Keynote", "entity_table_name" to "activities", "entity_record_oid" to "a1", "start_datetime" to at(25.0), "end_datetime" to at(26.0))
        insert("schedule_items", "oid" to "s2", "name" to "Coffee with Alan", "start_datetime" to at(25.5), "end_datetime" to at(26.0))
        insert("schedule_item_invitees", "oid" to "i2", "schedule_item_oid" to "s2", "ident" to "user-ada", "state" to "accepted", "is_organizer" to 0)
        // s3 has the user as invitee in state declined and is left out of the list.
        insert("schedule_items", "oid" to "s3", "name" to "Declined lunch", "start_datetime" to at(25.7), "end_datetime" to at(26.0))
        insert("schedule_item_invitees", "oid" to "i3", "schedule_item_oid" to "s3", "ident" to "user-ada", "state" to "declined", "is_organizer" to 0)
        // s4's only invitee is another user, so it does not belong to the signed-in user's list.
        insert("schedule_items", "oid" to "s4", "name" to "Someone else's", "start_datetime" to at(25.7), "end_datetime" to at(26.0))
        insert("schedule_item_invitees", "oid" to "i4", "schedule_item_oid" to "s4", "ident" to "user-alan", "state" to "accepted", "is_organizer" to 1)

        val mine = open("nx://mySchedule")
        mine.showDayOf(25.0, listOf("Keynote", "Coffee with Alan"))
        // The guide cards' "View my schedule" link (nx://activities?tab=<my_schedule_tab>)
        open(GuideCardsProvider.getMyScheduleUrl()).showDayOf(25.0, listOf("Keynote", "Coffee with Alan"))
    }
}
