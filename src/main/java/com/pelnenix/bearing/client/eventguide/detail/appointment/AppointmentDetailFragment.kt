package com.pelnenix.bearing.client.eventguide.detail.appointment

import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil.DetailButtonType
import com.pelnenix.bearing.client.eventguide.detail.fragment.DetailFragment
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.SyncObject

/** An appointment or personal item of the user's schedule (table "schedule_items"). */
class AppointmentDetailFragment : DetailFragment() {
    override val buttonTypes: List<DetailButtonType> = emptyList()

    override fun loadRecord(oid: String): Record? = SyncObject.findFirstByOid(ScheduleItem::class.java, oid)?.let {
        val time = listOfNotNull(it.getAsString("start_datetime"), it.getAsString("end_datetime")).joinToString(" – ") { part -> part.take(16) }
        Record(it.getAsString("name"), listOfNotNull(time.ifEmpty { null }, it.getAsString("location")).joinToString(" · "), it.getAsString("note"))
    }
}
