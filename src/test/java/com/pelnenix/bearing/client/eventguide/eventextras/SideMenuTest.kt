package com.pelnenix.bearing.client.eventguide.eventextras

import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.TextView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import com.pelnenix.bearing.client.eventguide.guide.view.EventGuideActivity
import com.pelnenix.bearing.client.model.Notification
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SideMenuTest {

    @Test
    fun sideMenuListsTheEventsSectionsWithBadgesAndOpensThem() {
        select(-2.0, 24.0)
        insert("launch_items", "oid" to "l1", "display_name" to "Speakers", "url" to "nx://customList?listName=Speakers&title=Speakers", "position" to 1)
        insert("launch_items", "oid" to "l2", "display_name" to "Debug", "url" to "nx://debug", "position" to 2)
        val activity = Robolectric.buildActivity(EventGuideActivity::class.java).setup().get()
        val list = activity.findViewById<ExpandableListView>(R.id.side_menu_list)
        val adapter = list.expandableListAdapter as EventExtrasAdapter
        waitFor { adapter.getChildrenCount(1) == 2 }

        assertEquals(listOf("Harbour Summit", "Event Guide", "Notifications", "Back to events", "Me"), adapter.models.map { it.sectionTitle })
        assertEquals(listOf("Speakers", "Debug"), (0..1).map { adapter.getChild(1, it)!!.getString("title") })

        Notification().apply { setFromJSON(JSONObject("""{"oid":"n1","state":"unread"}""")) }.save()
        val parent = FrameLayout(activity)
        waitFor { adapter.getGroupView(2, false, null, parent).findViewById<TextView>(R.id.list_item_badge).text == "1" }

        list.expandGroup(1)
        list.performItemClick(null, 2, 0)
        assertEquals("bearing://customList?listName=Speakers&title=Speakers", shadowOf(activity).nextStartedActivity.dataString)
        list.performItemClick(null, 5, 0)
        assertEquals("bearing://eventDirectory", shadowOf(activity).nextStartedActivity.dataString)
    }
}
