/*
 * Checks the facts that CCAnalyticsExtentions sends to the StandInServer, read back from the
 * server data's "analytics_facts" array. Each test calls startWithFlags, which stores a user ident
 * and feature flags and then initializes the extensions. The test then drives the app and waits in
 * facts(count) before it asserts on each fact's name, properties and base. The server is started
 * and stopped around each test, and the @After step clears the ident again.
 */
package com.pelnenix.bearing.analytics

import android.app.Application
import com.pelnenix.bearing.analytics.facts.CCDirectoryActionFact
import com.pelnenix.bearing.analytics.facts.CCDirectoryActionItem
import com.pelnenix.bearing.analytics.facts.CCPageViewFact
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent
import com.pelnenix.bearing.client.model.AppSetting
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.stubs.server.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CCAnalyticsExtentionsTest {
    private lateinit var server: StandInServer
    private val application: Application = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StandInServer.startForApp("stubs/server/data.json")
    }

    @After
    fun stopServer() {
        server.stop()
        // Clears the ident that startWithFlags set, so the next test starts without a signed-in
        // user.
        User.getInstance().put("ident", null as String?)
    }

    /** The facts the server has kept, once there are [count] of them (or after 30 s). */
    private fun facts(count: Int): List<JSONObject> {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            // Copies the facts while holding the data object's lock; if the array is missing,
            // there are no facts.
            val kept = synchronized(server.data()) {
                server.data().optJSONArray("analytics_facts")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            } ?: emptyList()
            // Returns on timeout too, so a shortfall shows up as a failed assertion rather than a
            // hang.
            if (kept.size >= count || System.currentTimeMillis() > deadline) return kept
            Thread.sleep(50)
        }
    }

    /** What the app does at its start, with the given feature flags set (the shipped ones otherwise). */
    private fun startWithFlags(vararg flags: Pair<String, String>) {
        // This ident is expected in each fact's base.user.ident.
        User.getInstance().put("ident", "u-1")
        // Each pair is name to value, and saveSettingValueForName takes the value first.
        flags.forEach { AppSetting.saveSettingValueForName(it.second, it.first) }
        // Called last, after the ident and flags are stored.
        CCAnalyticsExtentions.initialize(application)
    }

    @Test
    fun aDetailPageViewReachesTheServerWithTheBaseProperties() {
        startWithFlags()
        GuideTestEvent.select(-1.0, 24.0)
        // The oid set here is expected as base.event_oid.
        CCAnalyticsExtentions.updateEventOid("ev1")
        GuideTestEvent.insert("activities", "oid" to "s-1", "name" to "Keynote")
        GuideTestEvent.insert("people", "oid" to "sp-1", "first_name" to "Ada")
        // The same page again is not sent twice; another one is
        listOf("activities&oid=s-1", "activities&oid=s-1", "people&oid=sp-1").forEach { DetailScreen.open("nx://detail?tableName=$it") }

        val facts = facts(2)
        assertEquals(listOf("cc_page_view", "cc_page_view"), facts.map { it.getString("name") })
        val item = facts[0].getJSONObject("properties").getJSONObject("item")
        assertEquals("detail", item.getString("contextArea"))
        assertEquals("activities", item.getString("type"))
        assertEquals("s-1", item.getString("ref"))
        assertEquals("sp-1", facts[1].getJSONObject("properties").getJSONObject("item").getString("ref"))
        // The base part of each fact carries the environment, the application oid, the event oid
        // and the user.
        val base = facts[0].getJSONObject("base")
        assertEquals("qa", base.getString("environment"))
        assertEquals("bearing-app", base.getString("applicationOid"))
        assertEquals("ev1", base.getString("event_oid"))
        assertEquals("u-1", base.getJSONObject("user").getString("ident"))
    }

    @Test
    fun singleFactModeSendsOnlyDirectoryActions() {
        // Turns the integration flag off and single-fact mode on.
        startWithFlags("core_analytics_integration" to "false", "core_analytics_single_fact" to "true")
        // A page view, which single-fact mode is expected to drop.
        CCPageViewFact.track("session", "s-2", null, null)
        // trackFact takes a builder that returns the fact; the "download" action checked below
        // comes from this fact type, not from the test.
        CCAnalyticsExtentions.trackFact { CCDirectoryActionFact(CCDirectoryActionItem("event", "ev-2")) }

        // Facts are sent in order, so a page view let through would be kept first
        val facts = facts(1)
        assertEquals(listOf("cc_directory_action"), facts.map { it.getString("name") })
        val properties = facts[0].getJSONObject("properties")
        assertEquals("download", properties.getString("action"))
        assertEquals("ev-2", properties.getJSONObject("item").getString("ref"))
    }

    @Test
    fun openingAnotherEventEndsTheFirstEventsSession() {
        startWithFlags()
        listOf("ev-a", "ev-b").forEach { oid ->
            Event.fromJSON(JSONObject().put("oid", oid).put("name", oid).put("is_downloaded", true)).save()
            val intent = EventOpeningActivity.buildEventOpeningIntent(application, oid, oid, null)
            Robolectric.buildActivity(EventOpeningActivity::class.java, intent).setup()
        }

        // Only the end of the first event's session is expected, sent when the second event opens,
        // and its base still names the first event.
        val facts = facts(1)
        assertEquals(listOf("cc_session_end"), facts.map { it.getString("name") })
        assertEquals("ev-a", facts[0].getJSONObject("properties").getJSONObject("item").getString("ref"))
        assertEquals("ev-a", facts[0].getJSONObject("base").getString("event_oid"))
    }
}
