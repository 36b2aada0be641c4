package com.pelnenix.bearing.client.eventdirectory.event

import androidx.annotation.VisibleForTesting
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes the event and its local data from the db
 *
 * @param lightWeightEvent The LightWeightEvent to be removed from the db; nothing is removed if
 * its oid does not represent a stored Event
 */
@VisibleForTesting
suspend fun deleteEvent(lightWeightEvent: LightWeightEvent) {
    // Runs on the Default dispatcher so the database work stays off the caller's thread.
    withContext(Dispatchers.Default) {
        val eventOid = lightWeightEvent.oid
        // Returns without removing anything when no stored Event has this oid.
        val event: Event = (
            SyncObject.findFirstByOid(Event::class.java, eventOid)
                ?: return@withContext
            ) as Event
        // The event's related data, profile, survey token and preferences are cleared before the
        // Event row itself, so the Event is deleted last.
        EventRemovalTask(eventOid).removeEvent()
        User.getInstance().clearEventProfile(eventOid)
        SurveyRespondentAccessToken.clearRespondentForEvent(eventOid)
        PreferencesHelper.deleteLocalSharedPreferenceForEvent(eventOid)
        event.delete()
    }
}
