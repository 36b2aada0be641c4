package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState
import com.pelnenix.bearing.client.model.Location
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.navigation.NavigatorUrl
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/*
 * The taps of the guide cards' session actions (ScheduleActionViewModel.action).
 */

private fun View.open(url: String?, extras: Map<String, String?> = emptyMap()) {
    // A null link opens nothing.
    if (url == null) return
    val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url)
    // Extras are added as strings, and a null value is put as null.
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    context.startActivity(intent)
}

/** Opens the survey of a session. */
class SurveyAction(private val survey: Survey, session: Session) : (View) -> Unit {
    override fun invoke(view: View) = view.open(NavigatorUrl.detailUrlWithTableNameAndOid(Survey.TABLE_NAME, survey.oid))
}

/** Opens the poll (a survey of type POLLING) of a session. */
class PollAction(private val survey: Survey, session: Session) : (View) -> Unit {
    override fun invoke(view: View) = view.open(NavigatorUrl.detailUrlWithTableNameAndOid(Survey.TABLE_NAME, survey.oid))
}

/**
 * Shows where the session is: the map of its location with the location marked, or the location's
 * page when it is on no map.
 */
class MapAction(private val session: Session) : (View) -> Unit {
    override fun invoke(view: View) {
        val location = SyncObject.findFirstByOid(Location::class.java, session.locationOid)
        // With no such location, or a location on no map, the location's page is opened by oid.
        if (location?.mapOid.isNullOrEmpty()) {
            view.open(NavigatorUrl.detailUrlWithTableNameAndOid(Location.TABLE_NAME, session.locationOid))
            return
        }
        // The location reaches the map screen through IntentBuilder's static field. It is set just
        // before the intent is built and always cleared after, even when opening throws, so it
        // never carries into a later intent.
        IntentBuilder.location = location
        try {
            view.open("nx://detail?tableName=maps")
        } finally {
            IntentBuilder.location = null
        }
    }
}

/** Opens the session's page to ask its live Q&A a question (posted to the state's create link). */
class LiveQAAction(private val session: Session, private val state: SessionLiveQAState) : (View) -> Unit {
    /**
     * The "postQuestionUrl" extra may be null.
     */
    override fun invoke(view: View) =
        view.open(NavigatorUrl.detailUrlWithTableNameAndOid(Session.TABLE_NAME, session.oid), mapOf("postQuestionUrl" to state.postQuestionUrl))
}
