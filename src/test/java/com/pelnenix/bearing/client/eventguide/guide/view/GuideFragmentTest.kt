/*
 * Tests the guide cards on EventGuideActivity at three points relative to the event. During the
 * event, cards show current, upcoming and featured items, and their rows open detail links. Before
 * it, one schedule card appears with a day countdown. After it, contacts and notes appear. Each
 * test selects an event with hour offsets from now, inserts rows and opens the activity. headers
 * then waits for the card list to hold the expected number of children before reading their
 * titles.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.tap
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.at
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import com.pelnenix.stubs.server.StandInServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The 3000dp-tall screen matters because RecyclerView creates children only for visible rows, and
 * headers(5) needs all five cards laid out at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class GuideFragmentTest {

    private fun open() = Robolectric.buildActivity(EventGuideActivity::class.java).setup().get()

    private fun EventGuideActivity.cards(): RecyclerView = findViewById(R.id.guide_cards)

    /** The cards' headers, waiting for the cards to load. */
    private fun EventGuideActivity.headers(count: Int): List<String> {
        // childCount counts only laid-out children, so this also waits for the asynchronous card
        // load.
        waitFor { cards().childCount == count }
        return (0 until count).map { cards().getChildAt(it).findViewById<TextView>(R.id.card_header).text.toString() }
    }

    @Test
    fun duringTheEventTheCardsShowWhatIsOnAndTheirRowsOpenTheirDetails() {
        select(-2.0, 24.0)
        // From one hour ago to one hour ahead, so it counts as happening now.
        insert("activities", "oid" to "s1", "name" to "Keynote", "start_datetime" to at(-1.0), "end_datetime" to at(1.0), "location_name" to "Hall A")
        // From two to three hours ahead and featured, which feeds both "Up next" and "Featured
        // sessions".
        insert("activities", "oid" to "s2", "name" to "Deep Dive", "start_datetime" to at(2.0), "end_datetime" to at(3.0), "featured" to 1)
        insert("people", "oid" to "p1", "first_name" to "Ada", "last_name" to "Lovelace", "featured" to 1)
        // Links the featured person to s2 as a presenter.
        insert("presenters", "oid" to "pr1", "person_oid" to "p1", "activity_oid" to "s2")
        insert("organizations", "oid" to "o1", "organization_name" to "Acme", "featured" to 1)
        insert("assets", "oid" to "a1", "asset_type" to "IMAGE_MAIN", "asset_url" to "http://127.0.0.1:9/acme.png",
            "entity_table_name" to "organizations", "entity_record_oid" to "o1")
        val activity = open()

        assertEquals(listOf("Happening now", "Up next", "Featured speakers", "Featured sessions", "Featured sponsors"), activity.headers(5))
        // tap finds a view by its text and clicks it; the next started activity is the row's
        // detail link.
        activity.tap("Keynote")
        assertEquals("bearing://detail?tableName=activities&oid=s1", shadowOf(activity).nextStartedActivity.dataString)
        activity.tap("Ada Lovelace")
        assertEquals("bearing://detail?tableName=people&oid=p1", shadowOf(activity).nextStartedActivity.dataString)
        activity.tap("View all sponsors")
        assertEquals("bearing://sponsors", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun happeningNowSessionWithLiveQAOffersToAskAQuestion() {
        select(-2.0, 24.0)
        insert("activities", "oid" to "s1", "name" to "Keynote", "start_datetime" to at(-1.0), "end_datetime" to at(1.0))
        // Started after the data is set up and stopped in finally, so a failed assertion does not
        // leave the server running.
        val server = StandInServer.startForApp("stubs/server/data.json")
        try {
            // Live Q&A is enabled for s1 under ev1; this is what makes the current session offer
            // "Ask a question".
            server.data().getJSONObject("event_content").put("ev1", JSONObject().put("live_qa", JSONObject().put("s1", JSONObject().put("enabled", true))))
            val activity = open()

            activity.tap("Ask a question")
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals("bearing://detail?tableName=activities&oid=s1", intent.dataString)
            // The post URL carries the server's actual port and the questions path for ev1 and s1.
            assertTrue(intent.getStringExtra("postQuestionUrl")!!.endsWith(":${server.port()}/api/client/v3/events/ev1/live_qa/s1/questions"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun beforeTheEventTheGuideCountsDownAndAsksToBuildTheSchedule() {
        // The event starts in 30 hours and has the my_schedule feature; the only card is "Build
        // your schedule".
        select(30.0, 54.0, "my_schedule")
        val activity = open()

        assertEquals(listOf("Build your schedule"), activity.headers(1))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.guide_countdown).visibility)
        // 30 hours ahead is one whole day plus 6 hours, so the countdown shows "1" with the
        // singular label "day".
        waitFor { activity.findViewById<TextView>(R.id.countdown_days).text == "1" }
        assertEquals("day", activity.findViewById<TextView>(R.id.countdown_days_label).text)
    }

    @Test
    fun afterTheEventTheGuideShowsTheContactsAndNotes() {
        // The event ended 26 hours ago, which puts the guide in its after-the-event state.
        select(-50.0, -26.0)
        insert("activities", "oid" to "s1", "name" to "Keynote", "start_datetime" to at(-49.0), "end_datetime" to at(-48.0))
        insert("contacts", "oid" to "c1", "first_name" to "Grace", "last_name" to "Hopper", "status" to "accepted", "updated_at" to "2026-01-02T10:00:00Z")
        // A NOTE row attached to s1 fills the "Your notes" card.
        insert("compass_items", "oid" to "n1", "share_type" to "NOTE", "message" to "Bring the slides",
            "entity_table_name" to "activities", "entity_record_oid" to "s1", "updated_at" to "2026-01-02T10:00:00Z")
        val activity = open()

        assertEquals(listOf("Your contacts", "Your notes"), activity.headers(2))
        // The countdown is hidden once the event is over.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.guide_countdown).visibility)
        activity.tap("Grace Hopper")
        assertEquals("bearing://detail?tableName=contacts&oid=c1", shadowOf(activity).nextStartedActivity.dataString)
    }
}
