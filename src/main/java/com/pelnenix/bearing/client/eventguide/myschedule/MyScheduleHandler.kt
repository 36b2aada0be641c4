package com.pelnenix.bearing.client.eventguide.myschedule

import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleSyncHelper.scheduleItemsUrl
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleSyncHelper.toRequestJSON
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends changes of the user's schedule items to the server; a change made offline is kept and sent
 * once the device is back online.
 */
class MyScheduleHandler {

    /** Stores the item's fields here (status updated) and sends them: PUT .../schedule_items/{oid}. */
    fun updateScheduleItem(scheduleItem: ScheduleItem) {
        // Saved here first, marked updated, so the change stands locally even when the request
        // fails.
        scheduleItem.saveWithStatus(ScheduleItem.Status.updated)
        CompassHttpClient.getInstance()
            .put(scheduleItemsUrl(scheduleItem.oid.orEmpty()), JSONObject().put("schedule_item", scheduleItem.toRequestJSON()), null)
            .apply { retryable(Event.getSelectedEventOid()) }
            .dispatch(null)
    }

    /** Marks the item deleted here and deletes it on the server: DELETE .../schedule_items/{oid}. */
    fun deleteScheduleItem(scheduleItem: ScheduleItem) {
        // Marked deleted rather than removed, so the change stays on record until the server has
        // it.
        scheduleItem.saveWithStatus(ScheduleItem.Status.deleted)
        CompassHttpClient.getInstance()
            .delete(scheduleItemsUrl(scheduleItem.oid.orEmpty()), null, null)
            .apply { retryable(Event.getSelectedEventOid()) }
            .dispatch(null)
    }

    /** POST .../schedule_items/{oid}/invitees with each item's new invitations. */
    fun addInvitees(invitees: List<ScheduleItemInvitee>) {
        // One POST per schedule item. Invitees with no item oid are grouped under "".
        invitees.groupBy { it.scheduleItemOid.orEmpty() }.forEach { (itemOid, itemInvitees) ->
            val body = JSONArray(itemInvitees.map { it.toJSON().put(SyncObject.COL_OID, it.oid) })
            CompassHttpClient.getInstance()
                .post(scheduleItemsUrl(itemOid, "invitees"), JSONObject().put("invitees", body), null)
                .apply { retryable(Event.getSelectedEventOid()) }
                .dispatch(null)
        }
    }
}
