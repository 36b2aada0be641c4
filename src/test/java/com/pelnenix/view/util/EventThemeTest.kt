package com.pelnenix.view.util

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.at
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import com.pelnenix.bearing.client.eventguide.guide.view.EventGuideActivity
import com.pelnenix.bearing.client.eventguide.sync.SyncService
import com.pelnenix.bearing.client.eventguide.sync.runStartedServices
import com.pelnenix.bearing.client.model.Theme
import com.pelnenix.bearing.client.util.file.FilesystemUtil
import com.pelnenix.stubs.server.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class EventThemeTest {
    /**
     * A new server is started for each test instance and stopped in tearDown, so edits to its data
     * do not carry into other tests.
     */
    private val server = StandInServer.startForApp("stubs/server/data.json")

    @After
    fun tearDown() = server.stop()

    /** Syncs as the guide's pull-to-refresh does and waits until the sync is done. */
    private fun sync() {
        // The handler sets done on the main looper for any message the service sends to this
        // Messenger, and returns true to mark the message handled.
        var done = false
        SyncService.startSync(ApplicationDelegate.getContext(), Messenger(Handler(Looper.getMainLooper()) { done = true; true }))
        // startSync only starts the service, so runStartedServices must run it before waitFor
        // polls the flag.
        runStartedServices()
        waitFor { done }
    }

    /**
     * The colour is read from the background of the toolbar's parent, and the cast expects a plain
     * ColorDrawable there.
     */
    private fun EventGuideActivity.toolbarColor() = ((findViewById<View>(R.id.guide_toolbar).parent as View).background as ColorDrawable).color

    private fun EventGuideActivity.cardHeaderColor(): Int {
        val cards = findViewById<RecyclerView>(R.id.guide_cards)
        // Cards are laid out after the activity is set up, so this waits for a first child;
        // without the wait, getChildAt(0) could be null.
        waitFor { cards.childCount > 0 }
        return cards.getChildAt(0).findViewById<TextView>(R.id.card_header).currentTextColor
    }

    @Test
    fun theEventsThemeFromTheServerPaintsTheGuideAndAThemeChangeRepaintsIt() {
        // Reloads the cached theme JSON so the first guide reads only what is stored now and shows
        // the packaged colour.
        Theme.refreshCachedThemeJson()
        select(-2.0, 24.0)
        // The activity runs from at(-1.0) to at(1.0), and the launch item sits at position 1,
        // which gives the guide a card header and quick_link_1 to paint.
        insert("activities", "oid" to "s1", "name" to "Keynote", "start_datetime" to at(-1.0), "end_datetime" to at(1.0))
        insert("launch_items", "oid" to "li1", "display_name" to "Agenda", "url" to "nx://activities", "position" to 1)
        // The server's handler threads lock on this same data object, so edits made by the test
        // take the same lock.
        synchronized(server.data()) {
            val content = server.data().getJSONObject("event_content")
            content.put("ev1", content.getJSONObject("ev-harbour-summit"))
        }
        val packaged = Robolectric.buildActivity(EventGuideActivity::class.java).setup().get()
        assertEquals(Color.parseColor("#1B3A5C"), packaged.toolbarColor())

        sync()
        assertEquals(Color.parseColor("#0B6E99"), packaged.toolbarColor())
        assertEquals(Color.parseColor("#0B6E99"), packaged.cardHeaderColor())
        // The icon file is written in the background after the sync, so this waits for it before
        // opening a new guide that loads the icon from disk.
        waitFor { File(FilesystemUtil.getFullLocalPathFor("themes/ev-harbour-summit/ic_launch_item_default.png")).exists() }
        val guide = Robolectric.buildActivity(EventGuideActivity::class.java).setup().get()
        val icon = guide.findViewById<View>(R.id.quick_link_1).findViewById<ImageView>(R.id.quick_link_icon)
        assertEquals(Color.parseColor("#F2A900"), (icon.drawable as BitmapDrawable).bitmap.getPixel(0, 0))

        // Only theme_primary of ev1 changes, so the next sync must repaint the toolbar and the
        // card header with #B5523B.
        synchronized(server.data()) {
            server.data().getJSONObject("event_content").getJSONObject("ev1").getJSONObject("theme").getJSONObject("colors")
                .put("theme_primary", JSONObject().put("value", "#B5523B"))
        }
        sync()
        assertEquals(Color.parseColor("#B5523B"), guide.toolbarColor())
        assertEquals(Color.parseColor("#B5523B"), guide.cardHeaderColor())
    }
}
