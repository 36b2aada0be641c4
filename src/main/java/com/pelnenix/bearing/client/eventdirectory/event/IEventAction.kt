package com.pelnenix.bearing.client.eventdirectory.event

import com.pelnenix.bearing.client.model.LightWeightEvent

/** What a row of the event directory asks for. */
interface IEventAction {
    /**
     * isDownloaded tells whether the event is already stored or must be downloaded first.
     */
    fun openEvent(lightWeightEvent: LightWeightEvent, isDownloaded: Boolean)

    fun deleteEvent(lightWeightEvent: LightWeightEvent)
}
