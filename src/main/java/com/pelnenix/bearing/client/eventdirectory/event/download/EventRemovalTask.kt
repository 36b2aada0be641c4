package com.pelnenix.bearing.client.eventdirectory.event.download

import com.pelnenix.bearing.client.util.db.StorageManager

/**
 * Removes a downloaded event's content from the device: its event database.
 */
class EventRemovalTask(private val eventOid: String) {

    /** Returns whether there was a database to remove. */
    fun removeEvent(): Boolean = StorageManager.getInstance().deleteEventDatabase(eventOid)
}
