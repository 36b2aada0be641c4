package com.pelnenix.bearing.client.eventguide.sponsors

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
class SponsorsActivityTest {

    @Test
    fun sponsorsAreListedByNameAndOpenTheirDetail() {
        select(-2.0, 24.0)
        // Inserted first, so the expected order cannot come from insertion order.
        insert("organizations", "oid" to "o2", "organization_name" to "Zenith", "location_name" to "Booth 9")
        insert("organizations", "oid" to "o1", "organization_name" to "acme")
        val context = RuntimeEnvironment.getApplication()
        val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(context, "nx://sponsors")
        assertEquals(SponsorsActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        val activity = Robolectric.buildActivity(SponsorsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(android.R.id.list)

        waitFor { list.childCount == 2 }
        // Reads only the title view of each row; the location "Booth 9" isn't part of what is
        // compared.
        assertEquals(listOf("acme", "Zenith"), (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.list_item_title).text.toString() })
        // Row 1 is "Zenith", so the detail URL must carry oid o2.
        list.performItemClick(list.getChildAt(1), 1, 1)
        assertEquals("bearing://detail?tableName=organizations&oid=o2", shadowOf(activity).nextStartedActivity.dataString)
    }
}
