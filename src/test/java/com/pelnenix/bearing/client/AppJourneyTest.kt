package com.pelnenix.bearing.client

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.DirectoryScreen
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.shows
import com.pelnenix.bearing.client.eventguide.guide.view.EventGuideActivity
import com.pelnenix.bearing.client.eventguide.sync.runStartedServices
import com.pelnenix.bearing.client.eventguide.sync.tables
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The whole way a user takes: the launcher, an event downloaded and opened, its guide, and a sync. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class AppJourneyTest {
    /**
     * Runs the main looper until this activity has started another activity, then returns that
     * intent; reading it removes it from the shadow's queue.
     */
    private fun AppCompatActivity.started(): Intent {
        var intent: Intent? = null
        waitFor { shadowOf(this).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    @Test
    fun aDirectoryEventIsDownloadedOpenedInItsGuideAndKeptInStepWithTheServer() = DirectoryScreen("stubs/server/data.json").use { screen ->
        screen.start()
        waitFor { "Harbour Tech Summit" in screen.names(screen.current) }
        screen.row(screen.current, "Harbour Tech Summit").itemView.performClick()

        // The download activity is built from the intent that the directory started when the row
        // was clicked.
        val download = Robolectric.buildActivity(EventDownloadingActivity::class.java, screen.activity.started()).setup().get()
        val opening = download.started()
        assertEquals(EventOpeningActivity::class.java.name, opening.component?.className)
        // The opening activity is expected to continue to the home deep link, which the guide is
        // then built from.
        val home = Robolectric.buildActivity(EventOpeningActivity::class.java, opening).setup().get().started()
        assertEquals("bearing://home", home.dataString)
        val guide = Robolectric.buildActivity(EventGuideActivity::class.java, home).setup().get()
        // The example's keynote is on now (its times are relative to now), so the guide's cards show it
        waitFor { guide.shows("Opening Keynote") }
        // The server's start_datetime says the event has begun: no countdown
        assertEquals(View.GONE, guide.findViewById<View>(R.id.guide_countdown).visibility)

        // Edits the server data while holding its lock, as facts() and other readers do.
        synchronized(screen.server.data()) {
            screen.server.tables("ev-harbour-summit").getJSONArray("activities").getJSONObject(0).put("name", "Opening Keynote, moved")
        }
        val refresh = guide.findViewById<SwipeRefreshLayout>(R.id.guide_swipe_refresh)
        // Reads the listener the guide registered from the private field and calls it, standing in
        // for a pull-to-refresh gesture.
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .let { (it.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        // Runs the services that the refresh started, so the sync reaches the server's changed
        // data.
        runStartedServices()
        waitFor { guide.shows("Opening Keynote, moved") }
    }
}
