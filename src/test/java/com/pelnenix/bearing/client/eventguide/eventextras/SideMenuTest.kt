/*
 * Checks the guide's side menu in EventGuideActivity. Rows inserted into launch_items become the
 * three children of group 1 in EventExtrasAdapter. A pending invitation for the user's ident shows
 * as badge "1" on the invitations item. Clicking rows starts activities whose nx links come back
 * with the bearing scheme. The adapter loads asynchronously, so the test waits on child count and
 * then on the badge before asserting.
 */
package com.pelnenix.bearing.client.eventguide.eventextras

import android.widget.ExpandableListView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.at
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import com.pelnenix.bearing.client.eventguide.guide.view.EventGuideActivity
import com.pelnenix.bearing.client.model.User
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
        // Position orders the launch items: 1, 2, 3 give Speakers, Debug, Appointments.
        insert("launch_items", "oid" to "l1", "display_name" to "Speakers", "url" to "nx://customList?listName=Speakers&title=Speakers", "position" to 1)
        insert("launch_items", "oid" to "l2", "display_name" to "Debug", "url" to "nx://debug", "position" to 2)
        insert("launch_items", "oid" to "l3", "display_name" to "Appointments", "url" to "nx://invitations", "position" to 3)
        // A pending invitation of the user's counts on the Appointments item
        User.getInstance().saveEventProfile("ev1", JSONObject().put("ident", "user-ada"))
        insert("schedule_items", "oid" to "s1", "name" to "Portfolio review", "appointment_type" to "native", "start_datetime" to at(25.0), "end_datetime" to at(26.0))
        // The invitee ident matches the profile saved above, the state is pending and it is not
        // the organizer; this is the single invitation counted by the badge.
        insert("schedule_item_invitees", "oid" to "i1", "schedule_item_oid" to "s1", "ident" to "user-ada", "state" to "pending", "is_organizer" to 0)
        val activity = Robolectric.buildActivity(EventGuideActivity::class.java).setup().get()
        val list = activity.findViewById<ExpandableListView>(R.id.side_menu_list)
        val adapter = list.expandableListAdapter as EventExtrasAdapter
        // Children load asynchronously, so the test polls until group 1 has all three items.
        waitFor { adapter.getChildrenCount(1) == 3 }

        assertEquals(listOf("Harbour Summit", "Event Guide", "Notifications", "Back to events", "Me"), adapter.models.map { it.sectionTitle })
        assertEquals(listOf("Speakers", "Debug", "Appointments"), (0..2).map { adapter.getChild(1, it)!!.getString("title") })
        // The badge is filled in separately from the titles and needs its own wait.
        waitFor { adapter.getChild(1, 2)!!.optString("badge_text") == "1" }

        // Flat click positions count group rows and expanded children. 0 is the event and 1 is
        // "Event Guide"; 2 to 4 are its three items, so 2 is Speakers. 5 is "Notifications" and 6
        // is "Back to events".
        list.expandGroup(1)
        list.performItemClick(null, 2, 0)
        assertEquals("bearing://customList?listName=Speakers&title=Speakers", shadowOf(activity).nextStartedActivity.dataString)
        list.performItemClick(null, 6, 0)
        assertEquals("bearing://eventDirectory", shadowOf(activity).nextStartedActivity.dataString)
    }
}
