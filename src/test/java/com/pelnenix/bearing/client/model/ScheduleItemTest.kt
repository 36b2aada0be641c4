/*
 * Checks creating an appointment. A ScheduleItem saved with the added status must store its start
 * in the event's zone. addAttendeesToScheduleItemInLocalDb must add invitations, yet return and
 * count only the guests. A separate case checks that a null invitation state maps to PENDING.
 */
package com.pelnenix.bearing.client.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ScheduleItemTest {
    @Test
    fun aNewAppointmentAndItsInvitationsAreStoredAndCounted() {
        Event.setSelectedEvent(Event.fromJSON(JSONObject().put("oid", "ev1").put("time_zone", "Asia/Tokyo")).apply { save() })
        // 1_700_000_000_000 ms is 22:13:20 UTC on 14 November 2023, so with the event zone
        // Asia/Tokyo (+9) the stored value is expected as 07:13:20 on 15 November.
        val start = Date(1_700_000_000_000)
        val item = ScheduleItem().apply {
            name = "Coffee"
            startDatetime = start
            saveWithStatus(ScheduleItem.Status.added)
        }
        val guest = Attendee().apply { put("ident", "guest") }

        // "me" is passed as the organizer, next to the one guest in the list.
        val invitees = ScheduleItemInvitee.addAttendeesToScheduleItemInLocalDb("me", item.oid, arrayListOf(guest))

        val stored = SyncObject.findFirstByOid(ScheduleItem::class.java, item.oid)!!
        assertEquals("2023-11-15 07:13:20.000", stored.getAsString("start_datetime"))
        // the organizer's own invitation is added but neither returned nor counted
        assertEquals(listOf("guest"), invitees.map { it.getAsString("ident") })
        var count = -1
        // The count arrives through a callback; starting at -1 means a callback that has not run
        // by the check fails it.
        stored.getInviteeCount { count = it }
        assertEquals(1, count)
    }

    @Test
    fun anInvitationWithoutAKnownStateIsPending() {
        assertEquals(ScheduleItemInvitee.State.PENDING, ScheduleItemInvitee.State.from(null))
    }
}
