package com.pelnenix.bearing.client.eventguide.traveldata

import android.widget.ListView
import android.widget.TextView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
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
class TravelDataActivityTest {

    @Test
    fun travelAttachmentsNotDeletedAreListedAndOpenTheirFile() {
        select(-2.0, 24.0)
        insert("attachments", "oid" to "a1", "name" to "Flight to Rotterdam", "content_type" to "traveldata; v1", "url" to "http://127.0.0.1:9/flight")
        insert("attachments", "oid" to "a2", "name" to "Old hotel", "content_type" to "traveldata; v1", "status" to "deleted")
        insert("attachments", "oid" to "a3", "name" to "Slides", "content_type" to "slides")
        val context = RuntimeEnvironment.getApplication()
        val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(context, "nx://travelData")
        assertEquals(TravelDataActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        val activity = Robolectric.buildActivity(TravelDataActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(android.R.id.list)

        waitFor { list.childCount == 1 }
        assertEquals("Flight to Rotterdam", list.getChildAt(0).findViewById<TextView>(R.id.list_item_title).text.toString())
        list.performItemClick(list.getChildAt(0), 0, 0)
        assertEquals("http://127.0.0.1:9/flight", shadowOf(activity).nextStartedActivity.dataString)
    }
}
