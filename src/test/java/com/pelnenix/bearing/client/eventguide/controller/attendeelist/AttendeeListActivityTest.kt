/*
 * Opens AttendeeListActivity on its bearing link with one visible and one hidden attendee stored.
 * It checks that the list starts with a row saying the user is hidden, followed only by visible
 * attendees. Tapping an attendee opens their detail page, and tapping the first row opens
 * AttendeeOptionsDialog.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist

import android.content.Intent
import android.net.Uri
import android.widget.ListView
import android.widget.TextView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui.AttendeeOptionsDialog
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AttendeeListActivityTest {

    @Test
    fun aHiddenUserSeesTheHiddenEntryWhichOpensTheOptionsAndOthersOpenTheirDetail() {
        select(-2.0, 24.0)
        // "t" counts as visible.
        insert("attendees", "oid" to "att1", "ident" to "ada", "first_name" to "Ada", "last_name" to "Lovelace", "visible_on_attendee_list" to "t")
        // "0" counts as hidden, so this attendee gets no row of their own.
        insert("attendees", "oid" to "att2", "ident" to "bob", "first_name" to "Bob", "last_name" to "Hidden", "visible_on_attendee_list" to "0")
        val activity = Robolectric.buildActivity(AttendeeListActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("bearing://attendees"))).setup().get()
        val list = activity.findViewById<ListView>(android.R.id.list)

        // The rows fill in asynchronously; two children means the hidden-user row plus the one
        // visible attendee.
        waitFor { list.childCount == 2 }
        assertEquals(listOf("You are hidden from the attendee list", "Ada Lovelace"),
            (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.list_item_title).text.toString() })
        // Row 1 is the visible attendee, whose detail link carries their oid.
        list.performItemClick(list.getChildAt(1), 1, 1)
        assertEquals("bearing://detail?tableName=attendees&oid=att1", shadowOf(activity).nextStartedActivity.dataString)
        list.performItemClick(list.getChildAt(0), 0, 0)
        // The dialog is added by a fragment transaction, which must run before it can be found by
        // its tag.
        activity.supportFragmentManager.executePendingTransactions()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("attendee_options") is AttendeeOptionsDialog)
    }
}
