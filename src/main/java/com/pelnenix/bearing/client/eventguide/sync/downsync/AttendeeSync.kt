package com.pelnenix.bearing.client.eventguide.sync.downsync

import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper

/**
 * The attendee list of the selected event arrives with its down sync.
 */
object AttendeeSync {

    /** Whether attendees may still arrive: the event has not finished a down sync yet. */
    @JvmStatic
    fun hasRemainingAttendeesToSync(): Boolean =
        AbstractSyncHelper.syncEventSetting(DownSyncHelper.LAST_DOWN_SYNC_UTC) == null
}
