/*
 * Wraps a message as an inbox entry that sorts newest first by send date and carries the attendees
 * for the message's other participants. Those attendees are looked up in a work block started at
 * construction.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model

import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.work
import org.json.JSONException

/**
 * This is essentially a wrapper around a [Message].
 */
internal class InboxItem(val message: Message): Comparable<InboxItem> {
    companion object {
        private val TAG = InboxItem::class.java.simpleName
    }

    /**
     * Null until the lookup in init assigns it, so readers must handle null; once set, the list is
     * sorted by attendee name.
     */
    var attendees: List<Attendee>? = null

    // Look up the attendees for the message's other participants, sorted
    init {
        work("get attendee for inbox item") {
            val newAttendees = SyncObject.findByCriteria(
                Attendee::class.java,
                Attendee.COL_MESSAGING_ID,
                message.getOtherOids(User.getInstance().oid)
            )

            attendees = newAttendees.sortedBy { it.name }
        }
    }

    override fun compareTo(other: InboxItem): Int {
        try {
            val sendDate1 = this.message.sendDate
            val sendDate2 = other.message.sendDate

            return when {
                sendDate1 > sendDate2 -> -1 // We want to sort by most recent.
                sendDate1 < sendDate2 -> 1
                else -> 0
            }

        } catch (ex: JSONException) {
            CCLogger.error(TAG, "compareTo", "Comparison failed.", ex)
        }

        // Reached only when reading a send date threw JSONException; the error is logged and the
        // two items then compare as equal.
        return 0
    }
}
