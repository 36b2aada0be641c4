package com.pelnenix.bearing.client.eventguide.traveldata

import android.view.ViewGroup
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.bearing.client.navigation.PdfViewerActivity
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.stubs.server.StandInServer
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TravelDataActivityTest {

    @Test
    fun travelAttachmentsNotDeletedAreListedAndAPdfOpensInTheApp() {
        // Started first, because the database read below fetches from it.
        val server = StandInServer.startForApp("stubs/server/data.json")
        select(-2.0, 24.0)
        // The example data's flight as the stand-in serves the event's database
        val flight = JSONObject(URL(HostProviderManager.baseUrl() + "/api/client/v3/events/ev-harbour-summit/database").readText())
            .getJSONObject("tables").getJSONArray("attachments").getJSONObject(0)
        // a1 is the only attachment expected in the list.
        insert("attachments", "oid" to "a1", "name" to "Flight to Rotterdam", "content_type" to "traveldata; v1", "url" to flight.getString("url"))
        // Same content type as a1, but its deleted status must keep it out of the list.
        insert("attachments", "oid" to "a2", "name" to "Old hotel", "content_type" to "traveldata; v1", "status" to "deleted")
        // Not a traveldata content type, so it must be left out.
        insert("attachments", "oid" to "a3", "name" to "Slides", "content_type" to "slides")
        val context = RuntimeEnvironment.getApplication()
        val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(context, "nx://travelData")
        assertEquals(TravelDataActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        val activity = Robolectric.buildActivity(TravelDataActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(android.R.id.list)

        waitFor { list.childCount == 1 }
        assertEquals("Flight to Rotterdam", list.getChildAt(0).findViewById<TextView>(R.id.list_item_title).text.toString())
        list.performItemClick(list.getChildAt(0), 0, 0)
        // The click may start the viewer only after asynchronous work, so the start is waited for.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // The viewer is built from the exact intent the click started.
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Stopped once the viewer is set up, so the page count below must come from views that
        // were already built.
        server.stop()
        // The pages sit in the ViewGroup inside the ScrollView that is the content's first child,
        // one child per page.
        val pages = (viewer.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0) as ViewGroup
        assertEquals(1, pages.childCount)
    }
}
