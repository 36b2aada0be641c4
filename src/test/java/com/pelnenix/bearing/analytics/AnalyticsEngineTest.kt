/*
 * Checks, under Robolectric, what AnalyticsEngine sends to Mixpanel, by reading back the "/track"
 * batches that a MixpanelRecorder receives. The recorder is new for each test, and each test
 * begins by sending MARK through the shared tracker. tracked() then drops everything delivered
 * before that mark. Most tests drive the engine through its public calls, end with
 * stopAnalytics(), and wait for "app_session_ended" before they assert. They use last() or
 * takeLast(n) on the named events, because only the newest entries belong to the test itself.
 */
package com.pelnenix.bearing.analytics

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.open
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.page
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.start
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.startServerWithSession
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.started
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.tap
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.at
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.EditNotesFragment
import com.pelnenix.bearing.client.model.Reminder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.stubs.mixpanel.MixpanelRecorder
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AnalyticsEngineTest {
    /**
     * Started again for each test and stopped in stopRecorder; tracked() reads only this
     * recorder's batches.
     */
    private lateinit var recorder: MixpanelRecorder

    @Before
    fun startRecorder() {
        // Started before the mark is sent, so that the mark and everything tracked after it reach
        // this recorder.
        recorder = MixpanelRecorder.start(8791, null)
        // The tracker is shared by the whole run: what earlier tests left queued goes out before this mark
        AnalyticsEngine.sharedTracker!!.run { track(MARK, JSONObject()); flush() }
    }

    @After
    fun stopRecorder() {
        recorder.stop()
    }

    /** The events Mixpanel delivered to the recorder, once [name] is among them [times] times. */
    private fun trackedUntil(name: String, times: Int = 1): List<JSONObject> {
        // Polls every 50 ms for up to 30 s. On timeout it returns what has arrived, so a missing
        // event shows up as a failed assertion rather than a hang.
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            val events = tracked()
            // For example, trackedUntil("app_session_ended", 2) returns once two such events
            // follow the mark.
            if (events.count { it.getString("event") == name } >= times || System.currentTimeMillis() > deadline) return events
            Thread.sleep(50)
        }
    }

    /**
     * Keeps batches whose text starts with "/track ", parses the JSON array after the first space,
     * and flattens every batch into one list in recorded order. It then drops everything up to and
     * including the first MARK event, so if the mark never arrives the list is empty.
     */
    private fun tracked() = recorder.batches().filter { it.startsWith("/track ") }
        .flatMap { batch -> JSONArray(batch.substringAfter(' ')).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
        .dropWhile { it.getString("event") != MARK }.drop(1)

    /**
     * Returns the "properties" object of each event with that name, in delivery order.
     */
    private fun List<JSONObject>.named(name: String) = filter { it.getString("event") == name }.map { it.getJSONObject("properties") }

    @Test
    fun leavingTheAppEndsItsSessionAndComingBackStartsAnother() {
        // The first activity is set up and stopped at once, so the app has left once before the
        // second activity brings it back.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        // Logged while the second activity is resumed, so it belongs to the second session.
        AnalyticsEngine.logEventLocationNavigated("floor_plan", "loc-1", "Hall A")
        screen.pause().stop()

        // Waits for two session ends, one for each time an activity was stopped.
        val events = trackedUntil("app_session_ended", 2)
        val names = events.map { it.getString("event") }
        // The second session starts when the app comes back, before what is done in it, and ends once
        val secondSession = names.subList(names.lastIndexOf("app_session_started"), names.size)
            .filter { it.startsWith("app_session") || it == "event_location_navigated" }
        // The message is the full list of event names, to show the order when the assertion fails.
        assertEquals(names.toString(), listOf("app_session_started", "event_location_navigated", "app_session_ended"), secondSession)
        val ended = events.named("app_session_ended").last()
        // The session-ended event carries the app oid and the language as properties.
        assertEquals("bearing-app", ended.getString("app_oid"))
        assertEquals("en-us", ended.getString("Language"))
    }

    @Test
    fun pageViewIsSentWhenTheNextPageOpensWithThePreviousTitleAsContext() {
        // Set before the first page view; the loop below waits until the engine has cleared it.
        AnalyticsEngine.setNextPageViewFromMenu(true)
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null,
            Bundle().apply { putString("listName", "attendees"); putString("listLevel", "2") },
            TrackedParameterMap().apply { this[TrackedParameterType.VIEW_TITLE] = "Attendees" })
        // The menu flag is consumed once the page view is handled
        while (AnalyticsEngine.isNextPageViewFromMenu().get()) Thread.sleep(10)
        // Handling this second page view is what releases the first one, which then carries the
        // second title as its context.
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null,
            Bundle().apply { putString("tableName", "speakers"); putString("oid", "sp-1") },
            TrackedParameterMap().apply { this[TrackedParameterType.VIEW_TITLE] = "Speaker" })
        // The first page is sent once the second is handled
        while (tracked().named("event_page_viewed").none { it.optString("view_title") == "Attendees" }) {
            // Flushes on each pass, so queued events are pushed to the recorder instead of waiting
            // for the tracker's own send.
            AnalyticsEngine.sharedTracker?.flush()
            Thread.sleep(100)
        }
        // Stopping analytics produces "app_session_ended", which trackedUntil uses as the sign
        // that everything before it has been delivered.
        AnalyticsEngine.stopAnalytics()

        // The last two page views are the two sent by this test.
        val pages = trackedUntil("app_session_ended").named("event_page_viewed").takeLast(2)
        assertEquals(listOf("Attendees", "Speaker"), pages.map { it.getString("view_title") })
        // Opened from the menu on a phone, the first page's context is the menu
        assertEquals("event_extras", pages[0].getString("action_context"))
        // With listName and listLevel in the bundle, the table name is the two values joined by a
        // hyphen: "attendees" and "2" give "attendees-2".
        assertEquals("attendees-2", pages[0].getString("entity_table_name"))
        assertEquals("list", pages[0].getString("type"))
        assertEquals("Attendees", pages[1].getString("action_context"))
        // With tableName and oid in the bundle, they are passed on unchanged as entity_table_name
        // and entity_record_oid.
        assertEquals("speakers", pages[1].getString("entity_table_name"))
        assertEquals("sp-1", pages[1].getString("entity_record_oid"))
        // The page that was sent later carries a duration.
        assertFalse(pages[1].isNull("duration"))
    }

    @Test
    fun openingAnotherEventEndsTheOpenEventSessionWithItsSyncStatistics() {
        // Two events built only from oid and short_name, enough for the session events to name
        // them.
        val harbour = Event.fromJSON(JSONObject().put("oid", "ev-1").put("short_name", "harbour"))
        val board = Event.fromJSON(JSONObject().put("oid", "ev-2").put("short_name", "board"))
        AnalyticsEngine.logEventSessionStarted(harbour)
        // What DatabaseSync feeds after its down syncs
        AnalyticsEngine.logDownSyncDuration(300)
        // Two down syncs of 300 and 120 give a total of 420, a minimum of 120 and a maximum of
        // 300, as asserted below.
        AnalyticsEngine.logDownSyncDuration(120)
        AnalyticsEngine.logSyncRowChanges(7)
        AnalyticsEngine.incrementDownSyncFailureCount()
        AnalyticsEngine.incrementBigSyncCount()
        // Starting the second event's session is expected to end the first one with the statistics
        // gathered so far, and to reset them.
        AnalyticsEngine.logEventSessionStarted(board)
        // Ends the second event's session, which had no syncs logged.
        AnalyticsEngine.logEventSessionEnded()
        AnalyticsEngine.stopAnalytics()

        val ended = trackedUntil("app_session_ended").named("event_session_ended").takeLast(2)
        assertEquals(listOf("ev-1", "ev-2"), ended.map { it.getString("event_oid") })
        assertEquals(420, ended[0].getInt("sync_total_time"))
        assertEquals(120, ended[0].getInt("sync_min_time"))
        assertEquals(300, ended[0].getInt("sync_max_time"))
        assertEquals(7, ended[0].getInt("sync_total_records"))
        assertEquals(1, ended[0].getInt("sync_total_failures"))
        assertEquals(1, ended[0].getInt("sync_total_big_syncs"))
        // The next event session reports only its own syncs
        assertEquals(0, ended[1].getInt("sync_total_time"))
        // With no syncs, the total is reported as 0 and the minimum is left out.
        assertFalse(ended[1].has("sync_min_time"))
    }

    @Test
    fun appointmentIsLoggedAsTheInviteeAnsweredUnlessTheItemIsDeleted() {
        // A selected event is set before logging.
        Event.setSelectedEvent(Event.fromJSON(JSONObject().put("oid", "ev-3").put("short_name", "expo")))
        // The saved schedule item that both invitees point to through schedule_item_oid.
        val item = ScheduleItem().apply { oid = "si-1"; save() }
        // Builds and saves a non-organizer invitee of si-1 with the given answer state.
        fun invitee(oid: String, state: String) = ScheduleItemInvitee().apply {
            this.oid = oid
            put("schedule_item_oid", "si-1")
            put("is_organizer", false)
            put("state", state)
            save()
        }
        val declined = invitee("inv-1", "declined")
        // Two invitees on the item make the asserted invitee count 2.
        val pending = invitee("inv-2", "pending")
        AnalyticsEngine.logAppointment(declined, TrackedParameterContext.ACTION_CONTEXT_MY_SCHEDULE)
        // An answer still pending is no action
        AnalyticsEngine.logAppointment(pending, TrackedParameterContext.ACTION_CONTEXT_MY_SCHEDULE)
        // Once the item is marked deleted, the same pending invitee is logged as "canceled".
        item.put("status", ScheduleItem.Status.deleted.name)
        item.save()
        AnalyticsEngine.logAppointment(pending, TrackedParameterContext.ACTION_CONTEXT_MY_SCHEDULE)
        AnalyticsEngine.stopAnalytics()

        // Only two events are expected: "declined", then "canceled". A logged pending answer would
        // have shifted this window.
        val logged = trackedUntil("app_session_ended").named("event_schedule_item").takeLast(2)
        assertEquals(listOf("declined", "canceled"), logged.map { it.getString("action") })
        assertEquals(listOf("appointment", "appointment"), logged.map { it.getString("type") })
        assertEquals(2, logged[0].getInt("invitees"))
        assertEquals("my_schedule", logged[0].getString("action_context"))
    }

    @Test
    fun aReminderSetAndANoteSavedOnASessionPageReachMixpanelWithTheirValues() {
        val server = startServerWithSession()
        insert("activities", "oid" to "s2", "name" to "Workshop", "start_datetime" to at(2.0))
        val session = open("nx://detail?tableName=activities&oid=s2")
        session.tap("Reminder")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        // Waits until the reminder for s2 is stored, before moving on to the note.
        waitFor { Reminder.reminderForOid("s2") != null }
        session.tap("Note")
        // Tapping "Note" starts another activity; its intent is launched as DetailActivity and
        // shows the notes editor.
        val edit = start(session.started(), DetailActivity::class.java).get()
        waitFor { edit.page() is EditNotesFragment }
        // Three words, hence the expected word_count of "3".
        edit.findViewById<EditText>(R.id.note_text).setText("Bring the slides")
        edit.tap("Save")
        waitFor { edit.isFinishing }
        server.stop()
        // Stopping analytics sends "app_session_ended", which the wait below uses to know that the
        // earlier events have been delivered.
        AnalyticsEngine.stopAnalytics()

        val events = trackedUntil("app_session_ended")
        val reminder = events.named("event_reminder_set").last()
        assertEquals(listOf("created", "15", "activities", "s2", "detail"),
            listOf("action", "reminder_time_offset", "entity_table_name", "entity_record_oid", "action_context").map { reminder.getString(it) })
        val note = events.named("event_note_taken").last()
        assertEquals(listOf("3", "activities", "s2", "detail"),
            listOf("word_count", "entity_table_name", "entity_record_oid", "action_context").map { note.getString(it) })
    }

    private companion object {
        /**
         * The event name tracked() uses to separate this test's events from those left over from
         * earlier tests.
         */
        const val MARK = "test_started"
    }
}
