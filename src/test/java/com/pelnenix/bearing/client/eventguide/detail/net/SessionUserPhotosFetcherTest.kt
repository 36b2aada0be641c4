/*
 * Checks how SessionUserPhotosFetcher reports a gallery it cannot parse. setUp starts
 * StandInServer, saves and selects an event, and registers a local receiver that collects every
 * "fetchPhotosFinished" broadcast. fetch writes the given photos under the session key in the
 * server's gallery and runs fetchPhotosFor to completion. It then drains the main looper so the
 * broadcast is delivered, and returns the single intent received.
 */
package com.pelnenix.bearing.client.eventguide.detail.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.client.model.Asset
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.stubs.server.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionUserPhotosFetcherTest {

    private lateinit var server: StandInServer
    /**
     * Collects every finished broadcast. fetch requires exactly one, so a second broadcast from
     * the same fetch fails the test.
     */
    private val received = mutableListOf<Intent>()

    @Before
    fun setUp() {
        server = StandInServer.startForApp("stubs/server/data.json")
        // The selected event's oid is the same key that fetch writes under in the server's
        // event_content.
        Event.setSelectedEvent(Event.fromJSON(JSONObject().put("oid", "ev-harbour-summit")).apply { save() })
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent)
            }
        }, IntentFilter("com.pelnenix.fetchPhotosFinished"))
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * A photo with every field the test treats as complete. Removing one field from it gives the
     * malformed case.
     */
    private fun photo(oid: String) = JSONObject().put("oid", oid).put("asset_url", "http://127.0.0.1/$oid.png").put("asset_path", "$oid.png")
        .put("asset_thumb_url", "http://127.0.0.1/$oid-t.png").put("asset_thumb_path", "$oid-t.png").put("caption", "Photo $oid")
        .put("entity_oid", "s-keynote").put("entity_type", "activities").put("created_at", "2026-12-01T10:00:00Z").put("updated_at", "2026-12-01T10:00:00Z")

    private fun fetch(vararg photos: JSONObject): Intent {
        // Replaces the whole gallery object while holding the lock of the JSONObject that
        // server.data() returns.
        synchronized(server.data()) {
            server.data().getJSONObject("event_content").getJSONObject("ev-harbour-summit")
                .put("gallery", JSONObject().put("s-keynote", JSONArray(photos.toList())))
        }
        // join inside runBlocking waits for the fetch job to end. LocalBroadcastManager delivers
        // through a main-thread handler, so the looper must then be idled before the receiver sees
        // anything.
        runBlocking { SessionUserPhotosFetcher().fetchPhotosFor("s-keynote").join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, received.size)
        return received[0]
    }

    @Test
    fun photoMissingAFieldIsBroadcastAsAnError() {
        // Only p2 lacks its caption, yet the whole result is an error: the error extra starts with
        // "Unable to parse photos" and no asset list is sent, not even the valid p1.
        val intent = fetch(photo("p1"), photo("p2").apply { remove("caption") })
        assertTrue(intent.getStringExtra("com.pelnenix.fetchPhotosError")!!.startsWith("Unable to parse photos"))
        assertNull(intent.getParcelableArrayListExtra<Asset>("com.pelnenix.fetchPhotosAssets"))
    }
}
